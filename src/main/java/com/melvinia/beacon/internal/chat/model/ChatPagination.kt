/*
 * Holds chat paging counters; hasMore() is true while page < lastPage, e.g. page 2 of 3.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ChatPagination(
    val page: Int,
    val lastPage: Int,
    val pageSize: Int,
    val totalCount: Int
) {
    fun hasMore(): Boolean = page < lastPage
}
