/*
 * States of the suggestions view: nothing, an external URL to open, or article suggestions with
 * flags for showing get-in-touch and previous messages.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.redux.ViewState

internal sealed class SuggestionsState : ViewState {

  object EmptySuggestionsState : SuggestionsState()
  data class ExternalLink(val url: String) : SuggestionsState()
  data class Suggestions(
	val suggestions: List<BeaconArticleSuggestion>,
	val showGetInTouch: Boolean,
	val previousMessages: Boolean
  ) : SuggestionsState()
}
