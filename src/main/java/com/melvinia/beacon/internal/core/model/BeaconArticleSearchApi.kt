/*
 * Wraps one page of article search results together with its paging details.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconArticleSearchApi(
    val items: List<BeaconArticleSearch>,
    val paging: BeaconPaging
)
