/*
 * Intents for links: none, or open an article link by URL.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.redux.ViewIntent

internal sealed class LinkAction : ViewIntent {

  object EmptyLinkAction : LinkAction()
  data class OpenArticleLink(val url: String) : LinkAction()
}
