/*
 * Turns conversation-screen intents into view states: it loads a conversation, loads further pages
 * of its threads, and passes attachment intents to an attachment reducer. Each load starts a
 * coroutine on the UI context, fetches and maps data on the IO context, and posts the result as a
 * view state. Thrown errors are caught and posted as failure states. Threads are sorted newest
 * first. A message thread becomes one UI entry, while any other thread expands into one entry per
 * transcript event.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import com.melvinia.beacon.redux.StateEventViewModel
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.articles.DraftStore
import com.melvinia.beacon.form.AttachmentAction
import com.melvinia.beacon.form.ConversationAction
import com.melvinia.beacon.form.ConversationState
import com.melvinia.beacon.attachments.AttachmentReducer
import com.melvinia.beacon.internal.ui.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversationThread
import com.melvinia.beacon.internal.ui.model.BeaconConversationType
import com.melvinia.beacon.internal.ui.model.BeaconConversationUI
import com.melvinia.beacon.internal.ui.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.ui.model.BeaconThreadInfo
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI
import com.melvinia.beacon.internal.ui.model.BeaconTranscriptEvent
import kotlin.coroutines.CoroutineContext
import kotlin.comparisons.compareValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConversationActionHandler(
    private val repository: BeaconApi,
    private val attachmentReducer: AttachmentReducer,
    private val draftsProvider: DraftStore,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : StateEventViewModel() {

    /**
     * Assigned from the IO block of each full conversation load, before the fetch runs.
     */
    private lateinit var conversationId: String

    // Orders threads newest first.
    private class ThreadCreatedAtComparator : Comparator<BeaconConversationThread> {
        /**
         * The arguments are swapped so that later times come first: with createdAt values 3 and 5,
         * compare(3, 5) returns compareValues(5, 3) > 0, which places 5 before 3.
         */
        override fun compare(a: BeaconConversationThread, b: BeaconConversationThread): Int =
            compareValues(b.createdAt, a.createdAt)
    }

    private fun toThreadUI(thread: BeaconConversationThread): BeaconThreadUI {
        // A missing creator maps to Unknown and the current user maps to Self. Anyone else becomes
        // a Customer built from the creator's initials, name and image.
        val threadAuthor = if (thread.createdBy == null) {
            BeaconThreadAuthor.Unknown
        } else if (thread.createdBy.isSelf) {
            BeaconThreadAuthor.Self
        } else {
            BeaconThreadAuthor.Customer(
                thread.createdBy.initials,
                thread.createdBy.name,
                thread.createdBy.image
            )
        }
        return BeaconThreadUI(
            thread.body,
            threadAuthor,
            thread.createdAt,
            thread.attachments
        )
    }

    private fun eventToThreadUI(
        event: BeaconTranscriptEvent,
        agents: List<BeaconAgent>
    ): BeaconThreadUI {
        // A transcript author who is not the current user is looked up by id in the transcript's
        // own agent list. If no agent matches, the call throws, and the caller's catch block turns
        // that into an error state.
        val authorId = event.author.id
        return BeaconThreadUI(
            event.body,
            if (event.author.isSelf()) {
                BeaconThreadAuthor.Self
            } else {
                agents.firstOrNull { it.id == authorId }!!.let {
                    BeaconThreadAuthor.Customer(
                        it.initials,
                        it.name,
                        it.image
                    )
                }
            },
            event.createdAt,
            event.attachments
        )
    }

    private fun List<BeaconConversationThread>.toThreadUIs(): List<BeaconThreadUI> {
        val uiThreads: MutableList<BeaconThreadUI> = mutableListOf()

        // Only the threads are sorted. Events inside a transcript keep their given order. For
        // example, a message at time 3 and a chat at time 1 with two events give [message, event1,
        // event2]. A non-message thread whose transcript is null adds nothing.
        this.sortedWith(ThreadCreatedAtComparator()).forEach { thread ->
            if (thread.type == BeaconConversationType.message) {
                uiThreads.add(toThreadUI(thread))
            } else {
                thread.transcript?.let { transcript ->
                    transcript.events.forEach { event ->
                        uiThreads.add(eventToThreadUI(event, transcript.agents))
                    }
                }
            }
        }

        return uiThreads
    }

    private fun loadConversation(conversationId: String) {
        // The coroutine is not tied to this view model's lifetime, so it can still post a state
        // after the screen has gone.
        GlobalScope.launch(uiContext) {
            try {
                // Loading is posted on the UI context before any IO work begins.
                postViewState(ViewState.Loading)
                val conversationUI: BeaconConversationUI = withContext(ioContext) {
                    this@ConversationActionHandler.conversationId = conversationId

                    val conversation = repository.fetchConversation(conversationId)

                    val conversationThread = BeaconThreadInfo(
                        conversation.id,
                        conversation.firstThread.createdAt.formatForConversationTitle()
                    )
                    val uiThreads = conversation.threads.toThreadUIs()
                    val hasDraft = draftsProvider.hasDraft(conversationId)
                    // This compares the server's total count with the threads received. For
                    // example, a threadCount of 25 with 10 threads loaded sets hasMore to true.
                    val hasMore = conversation.threadCount > conversation.threads.size
                    // A null or blank subject falls back to the first thread's creation date, in
                    // the same format used for the thread info title.
                    val subject = conversation.subject.takeIf { !it.isNullOrBlank() }
                        ?: conversation.firstThread.createdAt.formatForConversationTitle()
                    BeaconConversationUI(
                        subject,
                        conversationThread,
                        uiThreads,
                        hasDraft,
                        hasMore
                    )
                }
                postViewState(ConversationState.Conversation(conversationUI))
            } catch (e: Throwable) {
                postViewState(ConversationState.Error(e))
            }
        }
    }

    private fun loadPage(conversationId: String, page: Int) {
        GlobalScope.launch(uiContext) {
            try {
                // Completed is posted before the fetch, not Loading, so the screen is not replaced
                // by a loading state while more threads arrive.
                postViewState(ViewState.Completed)
                withContext(ioContext) {
                    val pagedConversationThread =
                        repository.fetchConversationThreads(conversationId, page)

                    val uiThreads = pagedConversationThread.items.toThreadUIs()

                    // Unlike the full load, this state is posted from inside the IO context.
                    postViewState(
                        ConversationState.MoreThreads(
                            uiThreads,
                            pagedConversationThread.paging.hasMore()
                        )
                    )
                }
            } catch (e: Throwable) {
                // A failure while paging posts FatalFailure, whereas a failed full load posts
                // ConversationState.Error.
                postViewState(ViewState.FatalFailure(e))
            }
        }
    }

    override fun handle(action: ViewIntent, previousState: ViewState) {
        // Intents of any type not listed here post Empty.
        when (action) {
            is ConversationAction.GetConversation -> loadConversation(action.conversationId)
            is ConversationAction.GetMoreConversationThreads -> loadPage(
                action.conversationId,
                action.page
            )
            is AttachmentAction -> attachmentReducer.reduce(action) { attachmentsViewState, _ ->
                postViewState(attachmentsViewState)
            }
            else -> postViewState(ViewState.Empty)
        }
    }
}
