package com.melvinia.beacon.internal.ui.domain.suggestions

import com.melvinia.beacon.redux.StateEventViewModel
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.form.LinkAction
import com.melvinia.beacon.form.SuggestionsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Interactor responsible for updating suggestions states and triggering the
 * loading of suggestions when appropriate.
 * <p>
 * The {@link SuggestionsInteractor} reacts to incoming {@link
 * LinkAction} that trigger loading suggestions or opening an article link.
 */
internal class SuggestionsInteractor(
  private val useCase: SuggestionsRepository,
  private val uiContext: CoroutineContext = Dispatchers.Main,
  private val ioContext: CoroutineContext = Dispatchers.IO
) : StateEventViewModel() {

  private fun loadSuggestions() {
    // The Loading state is posted on the UI context before the IO work starts, so the view shows
    // it while the repository call runs. The result is posted back on the UI context.
    GlobalScope.launch(uiContext) {
      postViewState(ViewState.Loading)
      // loadState turns every error into ViewState.Failure, so a state is always posted after
      // Loading.
      val state = withContext(ioContext) {
        useCase.loadState()
      }
      postViewState(state)
    }
  }

  override fun handle(
    action: ViewIntent,
    previousState: ViewState
  ) {
    // Intents other than these two link actions fall through and post nothing.
    when (action) {
      is LinkAction.EmptyLinkAction -> loadSuggestions()

      is LinkAction.OpenArticleLink -> {
        postViewState(
          SuggestionsState.ExternalLink(action.url)
        )
      }
    }
  }
}
