/*
 * Help destinations, declared as ViewState rather than ViewIntent: two carry a search query or an
 * article id, and six are plain screen objects.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.redux.ViewState

sealed class HelpAction : ViewState {

    data class Search(val query: String) : HelpAction()
    data class Article(val articleId: String) : HelpAction()

    object Initial : HelpAction()
    object Home : HelpAction()
    object ContactUs : HelpAction()
    object ContactChooser : HelpAction()
    object PreviousConversations : HelpAction()
    object Chat : HelpAction()


}
