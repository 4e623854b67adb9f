/*
 * The screen sends actions to its view model and draws the states that come back. GetConversation
 * replaces the whole list, and each GetMoreConversationThreads appends a page as the user scrolls.
 * Attachment downloads go out as an action and come back as a state holding the file. The
 * conversation id travels only in the intent extra written by start or intent. Only a first
 * creation dispatches a load; a recreated screen does not.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.analytics.Screen
import com.melvinia.beacon.form.AttachmentAction
import com.melvinia.beacon.form.AttachmentEffect
import com.melvinia.beacon.form.ConversationAction
import com.melvinia.beacon.form.ConversationState
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.common.paging.EndlessScrollListener
import com.melvinia.beacon.internal.ui.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.ui.extensions.openFile
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * One conversation: its subject and its threads, newest first, a page at a time. Attachments open
 * once downloaded, and the reply button opens the reply screen; a sent reply reloads the threads.
 */
internal class BeaconConversationActivity : BaseActivity() {

    /**
     * Resolved with the CONVERSATION screen name as its Koin qualifier.
     */
    override val viewModel: BeaconViewModel by viewModel(named(Screen.CONVERSATION.name))

    /**
     * Read from the intent on each access; if the extra is missing it becomes an empty string,
     * which is then sent in actions as it is.
     */
    private val conversationId: String get() = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()
    /**
     * Lazy because the views exist only after setContentView in onCreate.
     */
    private val subject by lazy { findViewById<TextView>(R.id.conversation_subject) }
    private val threads by lazy { findViewById<RecyclerView>(R.id.conversation_threads) }
    /**
     * Assigned in onCreate. BaseActivity starts observing states only in onPostCreate, so
     * handleState never sees this field unset.
     */
    private lateinit var adapter: ConversationItemDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        // Must follow setContentView, because setupToolbar looks up the toolbar view.
        setupToolbar()
        // The delegate reports an attachment and its id; the action takes the id first.
        adapter = ConversationItemDelegate(
            conversationId,
            { attachment, id -> viewModel.dispatch(AttachmentAction.DownloadThreadAttachment(id, attachment)) },
            colours,
            stringResolver
        )
        val layoutManager = LinearLayoutManager(this)
        threads.layoutManager = layoutManager
        threads.adapter = adapter
        // The listener calls onLoadMore with the next page number. Each page comes back as
        // MoreThreads and is appended.
        threads.addOnScrollListener(object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) =
                viewModel.dispatch(ConversationAction.GetMoreConversationThreads(conversationId, page))
        })
        findViewById<Button>(R.id.conversation_reply).apply {
            text = stringResolver.addReply()
            // Starts the reply screen for a result, so onActivityResult below learns when a reply
            // was sent.
            setOnClickListener { BeaconComposeReplyActivity.startForResult(this@BeaconConversationActivity, conversationId) }
        }
        // A recreated screen skips this and waits for the states its observers receive.
        if (savedInstanceState == null) load()
    }

    private fun load() = viewModel.dispatch(ConversationAction.GetConversation(conversationId))

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful reply reloads; a cancelled reply screen leaves the threads as they
        // are.
        if (requestCode == BeaconComposeReplyActivity.getRequestCode() &&
            resultCode == Activity.RESULT_OK
        ) {
            load()
        }
    }

    override fun handleState(state: ViewState) {
        // Any other state is ignored.
        when (state) {
            is ConversationState.Conversation -> {
                subject.text = state.conversation.subject
                // Clearing first means a reload after a reply replaces the threads instead of
                // appending a duplicate set.
                adapter.clear()
                adapter.addItems(state.conversation.threads)
            }
            is ConversationState.MoreThreads -> adapter.addItems(state.threads)
            is AttachmentEffect.DownloadedThreadAttachment ->
                openFile(state.downloadedFile) { snackbarAnchor.snack(stringResolver.getChatDownloadError()) }
            is ViewState.Failure -> snackbarAnchor.snack(stringResolver.getChatDownloadError())
            else -> Unit
        }
    }

    /**
     * This screen reacts to no view events.
     */
    override fun handleEvent(event: ViewEvent) = Unit

    companion object {
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.EXTRA_CONVERSATION_ID"

        /**
         * Both entry points write the same extra: from a list preview here, and from a reply
         * notification below.
         */
        fun start(activity: Activity, preview: BeaconConversationPreview) {
            activity.startActivity(
                Intent(activity, BeaconConversationActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, preview.id)
            )
        }

        fun intent(context: Context, notification: BeaconConversationReplyNotification): Intent =
            Intent(context, BeaconConversationActivity::class.java)
                .putExtra(EXTRA_CONVERSATION_ID, notification.conversationId)
    }
}
