/*
 * Lists the Beacon screens that a BeaconScreenSelector can name.
 */
package com.melvinia.beacon.model

enum class BeaconScreens {
    SEARCH_SCREEN,
    ARTICLE_SCREEN,
    CONTACT_FORM_SCREEN,
    PREVIOUS_MESSAGES,
    CHAT,
    DEFAULT
}
