/*
 * Runs a chat screen. It forwards user actions and lifecycle steps as ChatIntent values to a view
 * model that Koin resolves under the CHAT_SCREEN qualifier. It draws whatever comes back through
 * handleState and handleEvent. States decide which views are visible (history list, composer bar,
 * error view, ended view) and set the hasChatStarted and hasErrorState flags, which choose whether
 * back opens the end-chat dialog or leaves the screen. Events trigger one-off effects such as
 * snackbars, enabling the composer or opening files. setupChatUi runs in onCreate before the first
 * dispatch and creates the lateinit header helper, adapter and dialog that every handler below
 * uses.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvinia.beacon.chat.state.ChatEvent
import com.melvinia.beacon.chat.state.ChatIntent
import com.melvinia.beacon.chat.state.ChatLoadState
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.form.AttachmentErrorEvent
import com.melvinia.beacon.form.OpenFileSelector
import com.melvinia.beacon.internal.chat.common.FullScreenImageActivity
import com.melvinia.beacon.internal.chat.common.ChatStateManager.EndReason
import com.melvinia.beacon.internal.chat.domain.chat.viewholders.ChatItemAdapter
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.chat.inject.modules.CHAT_SCREEN
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.extension
import com.melvinia.beacon.internal.ui.extensions.getDataUri
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.FileTooLarge
import com.melvinia.beacon.internal.ui.model.IOError
import com.melvinia.beacon.internal.ui.model.InvalidExtension
import com.melvinia.beacon.ui.R

import kotlinx.android.synthetic.main.hs_beacon_activity_chat.*

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class ChatActivity :
    BaseActivity(),
    EndChatBottomDialogFragment.EndChatDialogListener {

    /**
     * Resolved lazily by Koin with the CHAT_SCREEN qualifier, so this screen gets the
     * chat-specific view model rather than another BeaconViewModel binding.
     */
    override val viewModel: BeaconViewModel by viewModel<BeaconViewModel>(named(CHAT_SCREEN))

    private lateinit var chatHeaderHelper: ChatHeaderView
    private lateinit var chatAdapter: ChatItemAdapter

    private lateinit var endChatBottomDialogFragment: EndChatBottomDialogFragment

    /**
     * True between a Created or Started state and any Initial, MissingEmail or Finished state;
     * back navigation and keyboard attachments depend on it.
     */
    private var hasChatStarted: Boolean = false
    /**
     * Set once a Failure state arrives and never cleared here, so after any failure back always
     * leaves the screen directly.
     */
    private var hasErrorState: Boolean = false

    /**
     * Scrolls the history to its newest entry whenever the adapter reports inserted or changed
     * items, so new messages and status updates stay in view.
     */
    private val scrollObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            scrollToBottom()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            scrollToBottom()
        }

        private fun scrollToBottom() {
            // Scrolls only when there are at least two items; with 5 items it targets position 4,
            // while with 0 or 1 item nothing happens.
            if (chatAdapter.itemCount > 1) {
                chatHistoryRecycler.smoothScrollToPosition(chatAdapter.itemCount - 1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)
        setupToolbar()
        setupChatUi()

        // Reopen is dispatched only on a fresh start, not when the activity is rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            viewModel.dispatch(ChatIntent.Reopen)
        }
    }

    override fun onStart() {
        super.onStart()
        // Dispatched on every start, including returns from other screens, and passes this
        // activity to the view model.
        viewModel.dispatch(ChatIntent.LifecycleStart(this))
    }

    override fun onDestroy() {
        // Disconnect is dispatched only when the activity is really going away, not when it is
        // recreated for a rotation or other configuration change.
        if (!isChangingConfigurations) {
            viewModel.dispatch(ChatIntent.Disconnect)
        }
        super.onDestroy()
    }

    /**
     * A live, error-free chat asks for confirmation through the end-chat dialog; in every other
     * case the screen closes at once.
     */
    override fun onBackPressed() {
        when {
            hasChatStarted && !hasErrorState -> showEndChatDialog()
            else -> closeFromSecondary()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1009 with RESULT_OK is handled; a cancelled result, or data without a
        // URI, sends nothing.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            data.getDataUri()?.let { uri ->
                viewModel.dispatch(ChatIntent.SendSelectedAttachment(uri))
            }
        }
    }

    /**
     * Called from the end-chat dialog listener: Close is dispatched first, then the screen leaves
     * through the same path as closeFromSecondary.
     */
    override fun onChatEnded() {
        viewModel.dispatch(ChatIntent.Close)
        closeChat()
    }

    /**
     * Only dispatches EndChat; the screen stays open, and any later change comes from the states
     * the view model emits.
     */
    override fun onEndChatConfirmed() {
        viewModel.dispatch(ChatIntent.EndChat)
    }

    override fun onDataChanged() {}

    private fun setChatTyping(typed: Boolean) {
        // Typing state is reported to the view model as StartTyping when text is present and
        // StopTyping when it is cleared.
        if (typed) {
            viewModel.dispatch(ChatIntent.StartTyping)
        } else {
            viewModel.dispatch(ChatIntent.StopTyping)
        }
    }

    /**
     * While the composer collects an email, the typed text is saved with SaveEmail instead of
     * being sent as a chat message.
     */
    private fun sendChatMessage(message: String, shouldCollectEmail: Boolean) {
        when {
            shouldCollectEmail -> viewModel.dispatch(ChatIntent.SaveEmail(message))
            else -> viewModel.dispatch(ChatIntent.SendMessage(message))
        }
    }

    /**
     * Events are one-shot effects, unlike states. Event types not listed here are ignored.
     */
    override fun handleEvent(event: ViewEvent) {
        when (event) {
            is ChatEvent.ResetComposer -> resetComposerBar()
            is ChatEvent.Resumed -> updateComposerBar()
            is ChatEvent.AgentAssigned -> onAgentAssigned(event.agent)
            is ChatEvent.Disconnected -> dismissEndChatDialog()
            is OpenFileSelector -> openFileSelector()
            is ChatEvent.Opened -> chatBottomBar.setComposerEnabled(true)
            is ChatEvent.Closed -> chatBottomBar.setComposerEnabled(false)
            is AttachmentErrorEvent -> showAttachmentError(event.error)
            is ChatEvent.OpenLocalFile -> openFileFromUri(event.uri)
            is ChatEvent.AttachmentDownloadFailed -> showAttachmentDownloadError()
            is ChatEvent.MaxAttachmentsReached -> showMaxAttachmentsSnack()
            is ChatEvent.InvalidEmail -> chatSnackCoordinator.snack(stringResolver.emailValidationMessage())
        }
    }

    /**
     * Each load state maps to one handler; state types not listed here leave the screen unchanged.
     */
    override fun handleState(state: ViewState) {
        when (state) {
            is ViewState.Failure -> handleErrorState(state)
            is ChatLoadState.Initial -> handleInactiveState(state)
            is ChatLoadState.MissingEmail -> handleStoppedState(state)
            is ChatLoadState.Created -> handleActiveState(state)
            is ChatLoadState.Started -> handleMessagesLoaded(state)
            is ChatLoadState.Finished -> handleEndChatType(state.reason,
                state.emailTranscriptEnabled)
        }
    }

    /**
     * Marks the error so that back closes directly, shows the failure in the error view and hides
     * the list, composer and keyboard.
     */
    private fun handleErrorState(state: ViewState.Failure) {
        hasErrorState = true
        chatMessageErrorView.setError(state, null)
        hideChatViews()
    }

    /**
     * A created chat counts as started; its items and agents are shown with the default composer
     * (no notice, no email collection).
     */
    private fun handleActiveState(state: ChatLoadState.Created) {
        hasChatStarted = true
        chatHeaderHelper.createChat()
        updateChatItems(
            state.events,
            state.fields.agents
        )
    }

    /**
     * Resets the header and shows items and agents without marking the chat started.
     */
    private fun handleInactiveState(state: ChatLoadState.Initial) {
        hasChatStarted = false
        chatHeaderHelper.resetChat()
        updateChatItems(
            state.events,
            state.fields.agents
        )
    }

    /**
     * Like the initial state, but the composer is set to collect an email, so the next send goes
     * out as SaveEmail.
     */
    private fun handleStoppedState(state: ChatLoadState.MissingEmail) {
        hasChatStarted = false
        chatHeaderHelper.resetChat()
        updateChatItems(
            items = state.events,
            agents = state.fields.agents,
            showNotice = false,
            shouldCollectEmail = true
        )
    }

    /**
     * Shows the loaded history, lets the composer's attachment button dispatch SelectAttachment,
     * and puts the assigned agent's name in the toolbar and header.
     */
    private fun handleMessagesLoaded(state: ChatLoadState.Started) {
        hasChatStarted = true
        chatAdapter.submitItems(state.events)
        showChatViews(state.fields.attachmentsEnabled)
        chatBottomBar.setAttachmentsEnabled(state.fields.attachmentsEnabled) {
            viewModel.dispatch(ChatIntent.SelectAttachment)
        }
        updateHeader(state.fields.assignedAgent)
        chatHeaderHelper.createChat()
    }

    private fun handleEndChatType(
        type: EndReason,
        emailTranscriptEnabled: Boolean
    ) {
        // Clearing the flag first means back no longer offers the end-chat dialog once the chat
        // has finished.
        hasChatStarted = false
        hideChatViews()
        chatMessageErrorView.hide()

        chatHeaderHelper.showEndedState()

        // The two unassigned reasons show an ended view whose home action finishes the activity;
        // every other reason shows the success view with the transcript option.
        when (type) {
            EndReason.USER_END_CHAT_UNASSIGNED -> finishOnUserEndChat()
            EndReason.STALE_UNASSIGNED -> finishOnStaleChat()
            else -> {
                showEndedView(emailTranscriptEnabled)
            }
        }
    }

    private fun finishOnUserEndChat() {
        chatEndedView.showEndedWithHome { finish() }
    }

    private fun finishOnStaleChat() {
        chatEndedView.showEndedWithHomeAlt { finish() }
    }

    private fun showMaxAttachmentsSnack() =
        chatSnackCoordinator.snack(stringResolver.onMaxAttachmentsReachedMessage())

    private fun showAttachmentDownloadError() =
        chatSnackCoordinator.snack(stringResolver.getChatDownloadError())

    private fun updateAgents(agents: List<BeaconAgent>) {
        chatHeaderHelper.setAgents(agents)
    }

    private fun onAgentAssigned(author: AuthorUi) {
        updateHeader(author)
        chatHeaderHelper.setAssignedAgent(author)
    }

    //region Item click handlers

    private fun onAttachmentRetry(chatMedia: ChatMediaUi) {
        // Retries by the event id of the failed media, not by its URI.
        viewModel.dispatch(ChatIntent.ResendFailedAttachment(chatMedia.eventId))
    }

    private fun showAttachmentError(attachmentError: AttachmentError) {
        when (attachmentError) {
            is FileTooLarge -> chatSnackCoordinator.snack(stringResolver.attachmentSizeError())
            is InvalidExtension -> chatSnackCoordinator.snack(
                stringResolver
                    .onInvalidExtension(
                        attachmentError.documentFileCompat?.extension() ?: " "
                    )
            )
            is IOError -> chatSnackCoordinator.snack(stringResolver.getAttachmentUploadError())
        }
    }

    private fun openFullScreenImageActivity(imageUrl: String, sharedElement: View) {
        // The scene transition pairs the tapped view with a view of the same transition name in
        // the started activity.
        val attachmentImageTransition = Pair<View, String>(sharedElement, "VIEW_FULL_SCREEN_IMAGE_NAME")
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
            this,
            attachmentImageTransition
        )

        ActivityCompat.startActivity(
            this,
            FullScreenImageActivity.newIntent(this, imageUrl),
            options.toBundle()
        )
    }
    //endregion

    private fun updateChatItems(
        items: List<ChatItemUi>,
        agents: List<BeaconAgent>,
        showNotice: Boolean = false,
        shouldCollectEmail: Boolean = false
    ) {
        // Items are submitted before the views are shown, so the scroll observer can move the list
        // to its newest entry.
        chatAdapter.submitItems(items)
        showChatViews(showNotice, shouldCollectEmail)
        updateAgents(agents)
    }

    private fun showEndedView(emailTranscriptEnabled: Boolean) {
        chatEndedView.showEndedSuccess(
            emailTranscriptEnabled,
            { closeFromSecondary() },
            { openConversations() }
        )
    }

    private fun updateHeader(assignedAgent: AuthorUi) {
        // The toolbar may be absent, in which case only the header helper is updated.
        toolbar?.title = assignedAgent.displayName.toString()
        chatHeaderHelper.setAssignedAgent(assignedAgent)
    }

    //region Private functions

    private fun showEndChatDialog() {
        // The isAdded check stops the single dialog instance from being shown twice, which the
        // fragment manager rejects.
        if (!endChatBottomDialogFragment.isAdded) {
            endChatBottomDialogFragment
                .show(supportFragmentManager, "EndChatBottomDialogFragment")
        }
    }

    private fun dismissEndChatDialog() {
        // Dismisses only a dialog that is both attached and visible; otherwise nothing happens.
        if (endChatBottomDialogFragment.isAdded && endChatBottomDialogFragment.isVisible) {
            endChatBottomDialogFragment.dismiss()
        }
    }

    private fun closeChat() = closeFromSecondary()

    private fun openConversations() {
        BeaconConversationsActivity.start(this)
        finish()
    }

    /**
     * Runs the up-navigation extension before finishing, so closing this screen takes the same
     * route as pressing up.
     */
    private fun closeFromSecondary() {
        handleUpFromSecondary()
        finish()
    }

    private fun handleBackPress() {
        when {
            hasChatStarted && !hasErrorState -> showEndChatDialog()
            else -> closeFromSecondary()
        }
    }

    /**
     * Also hides the soft keyboard, which would otherwise stay open over the hidden composer.
     */
    private fun hideChatViews() {
        chatHistoryRecycler.hide()
        chatBottomBar.hide()
        chatBottomBar.hideKeyboard()
    }

    /**
     * Called on every state that shows the chat; it hides the error and ended views and sets up
     * the composer again, so its callbacks always use the current email-collection mode.
     */
    private fun showChatViews(
        showNotice: Boolean = false,
        shouldCollectEmail: Boolean = false
    ) {
        with(chatMessageErrorView) {
            hide()
        }

        with(chatEndedView) {
            hide()
        }

        with(chatHistoryRecycler) {
            show()
        }

        with(chatBottomBar) {
            show()
            setup(
                showNotice,
                {
                    viewModel.dispatch(ChatIntent.Dismiss)
                },
                shouldCollectEmail,
                { typing -> setChatTyping(typing) },
                {
                    // Reads the bar's current input at the moment of sending and routes it by the
                    // shouldCollectEmail value captured for this setup.
                    sendChatMessage(messageInput, shouldCollectEmail)
                },
                this@ChatActivity::sendKeyboardAttachment
            )
        }
    }

    private fun setupChatUi() {
        // The header's back control uses the same started-and-no-error rule as the system back
        // button.
        chatHeaderHelper = ChatHeaderView(this, stringResolver, colours)
        chatHeaderHelper.bind(
            { handleBackPress() },
            this
        )

        applyStatusBarColor()

        chatAdapter = ChatItemAdapter(
            messageFailToDeliverCallback = { viewModel.dispatch(ChatIntent.ResendFailedMessage(it.id)) },
            attachmentFinishedLoading = { },
            onOpenAttachment = { viewModel.dispatch(ChatIntent.OpenAttachment(it)) },
            attachmentUploadFailsListener = this::onAttachmentRetry,
            onImageTap = this::openFullScreenImageActivity
        )

        chatHistoryRecycler.apply {
            // Vertical and not reversed, so the last index is the bottom of the list, which is
            // where scrollToBottom aims.
            layoutManager = LinearLayoutManager(baseContext, LinearLayoutManager.VERTICAL, false)
            adapter = chatAdapter
        }
        // Registered after the adapter is attached, so every later submitItems that inserts or
        // changes items triggers a scroll.
        chatAdapter.registerAdapterDataObserver(scrollObserver)

        // One dialog instance is kept for the whole activity and reused by every show and dismiss.
        endChatBottomDialogFragment = EndChatBottomDialogFragment.newInstance()
    }

    private fun sendKeyboardAttachment(uri: Uri) {
        // Attachments from the keyboard are dropped until the chat has started.
        if (hasChatStarted) {
            viewModel.dispatch(ChatIntent.SendSelectedAttachment(uri))
        }
    }

    private fun updateComposerBar() =
        chatBottomBar.setTyping(stringResolver.chatAgentTyping())

    private fun resetComposerBar() {
        chatBottomBar.reset()
    }

    private fun applyStatusBarColor() = with(window) {
        statusBarColor = colours.statusBarColor
    }

    //endregion

    companion object {
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        fun createIntent(context: Context): Intent {
            // With CLEAR_TOP, an existing ChatActivity in the task is brought forward and the
            // activities above it are closed, instead of stacking a second chat screen.
            return Intent(context, ChatActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }
}
