/*
 * Names the five kinds of custom field, each constant written in lowercase.
 */
package com.melvinia.beacon.internal.ui.model

internal enum class BeaconCustomFieldType {
    date, dropdown, multiline, number, singleline
}
