/*
 * Search intents that carry either an initial query or a query with a page number.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.redux.ViewIntent

sealed class SearchAction : ViewIntent {
    data class DoInitialSearch(val query: String) : SearchAction()
    data class DoSearch(val query: String, val page: Int) : SearchAction()
}
