/*
 * Paging intent that either asks for a page number or stays idle.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.redux.ViewIntent

sealed class PagingState : ViewIntent {
    class Page(val page: Int) : PagingState()
    object Idle : PagingState()
}
