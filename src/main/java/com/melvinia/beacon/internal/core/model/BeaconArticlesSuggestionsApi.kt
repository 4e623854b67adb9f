/*
 * Groups a list of article suggestions into one wrapper object.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconArticlesSuggestionsApi(
    val items: List<BeaconArticleSuggestion>
)
