/*
 * Holds a suggested article's id, name, url and text, none of them optional.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconSuggestionArticle(val id: String, val name: String, val url: String, val text: String)
