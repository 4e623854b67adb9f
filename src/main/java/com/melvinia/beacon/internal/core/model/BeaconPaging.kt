/*
 * Holds paging position and totals for one paged result.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconPaging(val page: Int, val pages: Int, val pageSize: Int, val count: Int) {

    /**
     * True while page is below pages, e.g. page 2 of 3 gives true and 3 of 3 false.
     */
    fun hasMore(): Boolean = page < pages
}
