/*
 * Turns view intents into view-state updates. handle sends each intent to one of three loaders:
 * initial load, a numbered page, or email submission. Each loader launches a coroutine on
 * uiContext that posts a progress state, waits for a use case, and posts the state the use case
 * returns. Exceptions from the use case are posted as failure states instead of being thrown.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import com.melvinia.beacon.form.AuthAction
import com.melvinia.beacon.form.PagingState
import com.melvinia.beacon.redux.StateEventViewModel
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.internal.ui.domain.conversations.paging.ConversationsPagingUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.paging.SubmitEmailUseCase
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * State posting and use-case calls run on uiContext, which is Dispatchers.Main unless another
 * context is passed.
 */
internal class ConversationsMiddleware(
    private val showPreviousMessagesUseCase: ConversationsPagingUseCase,
    private val setEmailForConversationsUseCase: SubmitEmailUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main
) : StateEventViewModel() {

    override fun handle(
        action: ViewIntent,
        previousState: ViewState
    ) {
        // The when is used as a statement, so any other intent is silently ignored.
        when (action) {
            is PagingState.Idle -> loadConversations()
            is PagingState.Page -> loadPreviousMessages(action.page)
            is AuthAction.Login -> setEmailForConversations(action.email)
        }
    }

    /**
     * Unlike the other two loaders, this one posts Completed rather than Loading before fetching.
     * On error it posts FatalFailure instead of Failure.
     */
    private fun loadPreviousMessages(page: Int) {
        launchSafely({
            postViewState(ViewState.Completed)
            val newState = showPreviousMessagesUseCase.loadConversations(page)
            postViewState(newState)
        },
            {
                postViewState(ViewState.FatalFailure(it))
            })
    }

    private fun setEmailForConversations(email: String) {
        launchSafely({
            postViewState(ViewState.Loading)
            val newState = setEmailForConversationsUseCase.submitEmail(email)
            postViewState(newState)
        },
            {
                postViewState(ViewState.Failure(it))
            })
    }

    private fun loadConversations() {
        launchSafely({
            postViewState(ViewState.Loading)
            val newState = showPreviousMessagesUseCase.loadInitialConversations()
            postViewState(newState)
        },
            {
                postViewState(ViewState.Failure(it))
            })
    }

    /**
     * A coroutine launched in GlobalScope belongs to no enclosing scope, so nothing cancels it
     * with this view model. Only Exception subclasses reach onError; other Throwables go to the
     * coroutine's uncaught-exception handling.
     */
    private fun launchSafely(
        block: suspend () -> Unit,
        onError: (Exception) -> Unit
    ) {
        GlobalScope.launch(uiContext) {
            try {
                block()
            } catch (ex: Exception) {
                onError(ex)
            }
        }
    }
}
