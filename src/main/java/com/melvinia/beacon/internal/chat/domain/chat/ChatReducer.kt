/*
 * Turns chat intents into use-case calls on background coroutines and publishes the results as
 * view states and one-off view events. Two inputs feed its private fields: ChatStateManager
 * callbacks registered in init, and the chat event database, which is observed once a
 * LifecycleStart intent supplies an owner. emitViewState combines those fields with the manager's
 * current status to build one ChatLoadState. The first message sent while no chat is active
 * creates the chat. Messages sent after that, or while creation is still running, go out as
 * ordinary chat messages.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.redux.StateEventViewModel
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatCleanupUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.CustomerTypingUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendChatMessageUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatInteractor
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatLoader
import com.melvinia.beacon.internal.chat.domain.chat.usecases.HelpBotTypingUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.EndChatUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendAttachmentUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.InitChatUiFromCacheUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ValidateEmailFromChatMessageUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.CheckMaxAttachmentsUseCase
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.melvinia.beacon.internal.chat.common.HelpBotMessenger
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.chat.model.convertToChatEventUis
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.internal.chat.realtime.pusher.PusherService
import com.melvinia.beacon.attachments.remote.ChatAttachmentRepository
import com.melvinia.beacon.form.AttachmentErrorEvent
import com.melvinia.beacon.form.OpenFileSelector
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.chat.state.ChatIntent
import com.melvinia.beacon.chat.state.ChatEvent
import com.melvinia.beacon.chat.state.ChatLoadState
import com.melvinia.beacon.chat.state.ChatSessionState
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The two coroutine contexts default to Dispatchers.Main and Dispatchers.IO, and every launch
 * below uses one of them. Passing other contexts therefore moves all of this class's work.
 */
internal class ChatReducer(
    private val chatState: ChatStateManager,
    private val beaconDatastore: BeaconDatastore,
    private val helpBot: HelpBotMessenger,
    private val chatEventRepository: ChatEventRepository,
    private val mapper: Mapper,
    private val pusherService: PusherService,
    private val createChatUseCase: ChatInteractor,
    private val initChatUseCase: ChatLoader,
    private val initChatUiFromCacheUseCase: InitChatUiFromCacheUseCase,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val sendAttachmentUseCase: SendAttachmentUseCase,
    private val removeChatDataUseCase: ChatCleanupUseCase,
    private val endsChatUseCase: EndChatUseCase,
    private val customerTypingUseCase: CustomerTypingUseCase,
    private val helpBotTypingUseCase: HelpBotTypingUseCase,
    private val validateEmailFromChatMessageUseCase: ValidateEmailFromChatMessageUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    private val attachmentHelper: AttachmentManager,
    private val downloadAttachmentUseCase: ChatAttachmentRepository,
    private val checkMaxAttachmentsUseCase: CheckMaxAttachmentsUseCase = CheckMaxAttachmentsUseCase(),
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : StateEventViewModel() {

    // region state
    private var chatItems: List<ChatItemUi> = listOf()
    /**
     * Read only when building ChatSessionState.Started. It comes from allowAttachments when an
     * agent joins, or from attachmentsEnabled in a Started session.
     */
    private var chatReady: Boolean = false
    /**
     * Stays the empty agent until onAgentJoined or a Started session replaces it.
     */
    private var author: AuthorUi = AuthorUi.emptyAgent()
    /**
     * Filled from an Initial session and shown in the Created, MissingEmail and Initial states.
     */
    private var agents: List<BeaconAgent> = listOf()
    /**
     * Set before chat creation is launched and cleared when it ends, and also by onCreated and
     * onMissingEmail. While it is true, dispatchMessage sends instead of starting a second chat.
     */
    private var isSending = false
    // endregion

    private val exceptionHandler = ChatExceptionHandler(CoroutineExceptionHandler, this)
    /**
     * Every coroutine here runs in GlobalScope, so none is cancelled with this view model.
     * Uncaught failures go to exceptionHandler, which posts ViewState.Failure.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * Each database emission (newest first) replaces chatItems completely, oldest first, and
     * re-renders. A null list becomes empty.
     */
    private val observer: Observer<List<ChatEventDao.EventFull>> = Observer { events ->
        chatItems = convertToChatEventUis(events.orEmpty().asReversed(), mapper)
        // Each database change therefore re-posts the whole state with the new item list.
        emitViewState()
    }

    /**
     * clearListeners runs before addListener, so listeners added earlier through these calls are
     * dropped before this reducer's listener is registered.
     */
    init {
        chatState.clearListeners()
        chatState.addListener(
            object : ChatStateManager.ChatStateListener {
                override fun onReset() {
                    removeChatData()
                }

                // The Finished state is posted before cleanup starts. removeChatData only launches
                // the clearing, so it finishes later.
                override fun onFinished(reason: ChatStateManager.EndReason) {
                    disconnectPusher()
                    postViewState(
                        ChatLoadState.Finished(
                            reason,
                            beaconDatastore.chatConfig.emailTranscriptEnabled
                        )
                    )

                    removeChatData()
                }

                // The agent is announced as an event before the state is re-emitted, and
                // attachments become available according to the contact form options.
                override fun onAgentJoined(agent: UserApi) {
                    author = mapper.mapToUi(agent)
                    postViewEvent(ChatEvent.AgentAssigned(author))
                    chatReady = beaconDatastore.contactFormOptions.allowAttachments
                    emitViewState()
                }

                // Clearing isSending here lets later messages take the ordinary send path in
                // dispatchMessage.
                override fun onCreated() {
                    isSending = false
                    helpBot.sendWelcome()
                    emitViewState()
                }

                // Only the help bot reacts here; no state is emitted.
                override fun onAwaitingAgent() {
                    helpBot.sendGreeting()
                }

                // Stopping pauses the help bot and unsubscribes from realtime events without
                // disconnecting, whereas onFinished disconnects.
                override fun onIdle() {
                    helpBot.sendTimeout()
                    pusherService.unsubscribe()
                }

                // isSending is cleared so the flow can continue. A SaveEmail intent then creates
                // the chat through checkEmailAndSend.
                override fun onMissingEmail() {
                    helpBot.sendEmailPrompt()
                    isSending = false
                    emitViewState()
                }
            }
        )
    }

    /**
     * Intent Action Functions
     */
    override fun handle(action: ViewIntent, previousState: ViewState) {
        // Each intent maps to exactly one private function, which launches its own coroutine where
        // the work is asynchronous.
        when (action) {
            is ChatIntent.Close -> sendCloseEvent()
            is ChatIntent.SendMessage -> dispatchMessage(action.message)
            is ChatIntent.Disconnect -> disconnectPusher()
            is ChatIntent.Reopen -> loadChat()
            is ChatIntent.OpenAttachment -> downloadMedia(action.attachment)
            is ChatIntent.SendSelectedAttachment -> uploadAttachment(action.fileUri)
            is ChatIntent.SaveEmail -> checkEmailAndSend(action.email)
            is ChatIntent.EndChat -> endChat()
            is ChatIntent.LifecycleStart -> observeChatEvents(action.lifecycleOwner)
            is ChatIntent.ResendFailedAttachment -> resendEvent(action.id)
            is ChatIntent.ResendFailedMessage -> retryEvent(action.id)
            is ChatIntent.StartTyping -> setCustomerTyping()
            is ChatIntent.StopTyping -> clearCustomerTyping()
            is ChatIntent.SelectAttachment -> checkMaxAttachments()
        }
    }

    /**
     * Only AttachmentError is turned into a view event. Any other exception reaches
     * exceptionHandler and becomes ViewState.Failure.
     */
    private fun uploadAttachment(uri: Uri) {
        scope.launch(ioContext) {
            try {
                val attachment = attachmentHelper.copyToLocal(uri)
                sendAttachment(attachment)
            } catch (e: AttachmentError) {
                postViewEvent(AttachmentErrorEvent(e))
            }
        }
    }

    /**
     * Until this runs, chatItems stays empty. LiveData delivers to the observer only while the
     * owner is started, and detaches it when the owner is destroyed.
     */
    private fun observeChatEvents(owner: LifecycleOwner) {
        chatEventRepository.observeEvents().observe(owner, observer)
    }

    /**
     * Started and Initial update fields and then re-emit. Finished posts its own state and skips
     * emitViewState. Any other session state is ignored.
     */
    private fun handleSessionEvent(state: ChatSessionState) {
        when (state) {
            is ChatSessionState.Started -> {
                chatReady = state.attachmentsEnabled
                author = state.assignedAgent
            }
            is ChatSessionState.Initial -> {
                agents = state.agents
            }
            is ChatSessionState.Finished -> {
                postViewState(
                    ChatLoadState.Finished(
                        state.reason,
                        beaconDatastore.chatConfig.emailTranscriptEnabled
                    )
                )
                return
            }
            else -> return
        }

        emitViewState()
    }

    /**
     * Opened is posted before the upload and Closed after it. If the upload throws, Closed is not
     * posted and the failure goes to exceptionHandler.
     */
    private fun sendAttachment(attachment: Attachment) {
        postViewEvent(ChatEvent.Opened)

        scope.launch(ioContext) {
            sendAttachmentUseCase.uploadAttachment(
                attachment.toUri(),
                attachment.documentFileCompat
            )
            postViewEvent(ChatEvent.Closed)
        }
    }

    /**
     * Whatever event openMedia returns is posted unchanged.
     */
    private fun downloadMedia(media: ChatMediaUi) {
        scope.launch(ioContext) {
            val event = downloadAttachmentUseCase.openMedia(media)
            postViewEvent(event)
        }
    }

    /**
     * isSending is set on the caller's thread before the launch, so a message dispatched during
     * creation is routed to sendChatMessage. ResetComposer is posted right away, without waiting
     * for the coroutine.
     */
    private fun startSendingMessage(message: String) {
        isSending = true
        scope.launch(uiContext) {
            withContext(ioContext) {
                // Order matters here: the first message is stored as the subject, then the chat is
                // created. On failure, chatErrorHandler picks the state to post and the bot typing
                // indicator is turned off.
                try {
                    sendMessage(message)
                    createChat()
                    emitViewState()
                } catch (ex: Throwable) {
                    chatErrorHandler.handleError(ex) {
                        postViewState(it)
                    }
                    helpBotTypingUseCase.setTyping(false)
                }
                // Reached after success or a handled failure, so the flag does not stay set.
                isSending = false
            }
        }

        postViewEvent(ChatEvent.ResetComposer)
    }

    /**
     * For example, "Hi" typed while no chat is active and nothing is sending starts the chat. A
     * second message typed before creation finishes sees isSending true and is sent normally.
     */
    private fun dispatchMessage(message: String) {
        if (!isChatOpen() && !isSending) {
            startSendingMessage(message)
        } else {
            sendChatMessage(message)
        }
    }

    /**
     * A saved email restarts sending with an empty message, which sendMessage skips, so only
     * createChat runs.
     */
    private fun checkEmailAndSend(email: String) {
        scope.launch(ioContext) {
            if (validateEmailFromChatMessageUseCase.saveEmail(email)) {
                startSendingMessage("")
            } else {
                postViewEvent(ChatEvent.InvalidEmail)
            }
        }
    }

    /**
     * checkMediaLimit receives the current chatItems and a block that resends and yields Closed,
     * and whatever event it returns is posted. A thrown error is logged and Closed is posted
     * instead.
     */
    private fun resendEvent(id: String) {
        scope.launch(ioContext) {
            try {
                val event = checkMaxAttachmentsUseCase.checkMediaLimit(chatItems) {
                    chatEventRepository.resendEvent(id)
                    ChatEvent.Closed
                }
                postViewEvent(event)
            } catch (ex: Throwable) {
                Timber.e(ex, "resend of event with $id, failed: ${ex.message}")
                postViewEvent(ChatEvent.Closed)
            }
        }

        // Posted from the calling thread right after the launch, without waiting for the resend.
        postViewEvent(ChatEvent.Opened)
    }

    /**
     * The typing indicator is turned on before ending and is not turned off in this method.
     */
    private fun endChat() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                helpBotTypingUseCase.setTyping(true)
                endsChatUseCase.endChat()
            }
        }
        postViewEvent(ChatEvent.ResetComposer)
    }

    /**
     * Unlike resendEvent, this applies no media limit check and posts no Opened or Closed events.
     * Failures are only logged.
     */
    private fun retryEvent(id: String) {
        scope.launch(ioContext) {
            try {
                chatEventRepository.resendEvent(id)
            } catch (ex: Throwable) {
                Timber.e(ex, "resend of event with $id, failed: ${ex.message}")
            }
        }
    }

    /**
     * Here the block yields OpenFileSelector.INSTANCE, and the event checkMediaLimit returns is
     * posted either way.
     */
    private fun checkMaxAttachments() {
        scope.launch(ioContext) {
            val event = checkMaxAttachmentsUseCase.checkMediaLimit(chatItems) {
                OpenFileSelector.INSTANCE
            }
            postViewEvent(event)
        }
    }

    /**
     * The message is sent without the subject status that the first message gets.
     */
    private fun sendChatMessage(message: String) {
        scope.launch(uiContext) {
            withContext(ioContext) {
                sendChatMessageUseCase.sendMessage(message)
            }
        }
        postViewEvent(ChatEvent.ResetComposer)
    }

    /**
     * Cached events are handled first and the fetched chat second. Fields set from the cache are
     * overwritten by the fetched session when both are Started or Initial.
     */
    private fun loadChat() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                helpBotTypingUseCase.setTyping(true)
                handleSessionEvent(initChatUiFromCacheUseCase.fetchEvents())
                handleSessionEvent(initChatUseCase.getChat())
                helpBotTypingUseCase.setTyping(false)
            }
        }
    }

    private fun isChatOpen(): Boolean = chatState.isActive()

    /**
     * Called from both onReset and onFinished, and runs on ioContext.
     */
    private fun removeChatData() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                removeChatDataUseCase.clearChatData()
            }
        }
    }

    /**
     * The close event goes out only while the chat is active. Its failures are logged at debug
     * level and kept away from exceptionHandler.
     */
    private fun sendCloseEvent() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                if (chatState.isActive()) {
                    try {
                        chatEventRepository.sendCloseEvent()
                    } catch (ex: Throwable) {
                        Timber.d("Ignoring error sending beacon close event : ${ex.message}")
                    }
                }
            }
        }
    }

    private fun disconnectPusher() {
        pusherService.disconnect()
    }

    /**
     * Typing state is synced as true here and as false in clearCustomerTyping.
     */
    private fun setCustomerTyping() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                customerTypingUseCase.syncUser(true)
            }
        }
    }

    private fun clearCustomerTyping() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                customerTypingUseCase.syncUser(false)
            }
        }
    }

    /**
     * Empty messages are skipped; checkEmailAndSend relies on this when it passes "".
     */
    private suspend fun sendMessage(message: String) {
        if (message.isNotEmpty()) {
            sendChatMessageUseCase.sendMessage(message, ChatEventStatus.subject)
        }
    }

    /**
     * If startChat throws, connect and the final setTyping call are skipped. startSendingMessage's
     * catch then turns typing off.
     */
    private suspend fun createChat() {
        helpBotTypingUseCase.setTyping(true)
        createChatUseCase.startChat()
        pusherService.connect()
        helpBotTypingUseCase.setTyping(false)
    }

    /**
     * Created with the CoroutineExceptionHandler key, so coroutines launched in scope treat it as
     * their handler. It logs each uncaught exception and posts it as ViewState.Failure.
     */
    private class ChatExceptionHandler(
        key: CoroutineContext.Key<*>,
        private val owner: ChatReducer
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(
                exception,
                "ChatReducer CoRoutineExceptionHandler Caught $exception"
            )
            owner.postViewState(ViewState.Failure(exception))
        }
    }

    /**
     * The checks run in order, so a chat that is both started and active is shown as Started. If
     * no check matches, nothing is posted.
     */
    fun emitViewState() {
        val loadState = when {
            chatState.isStarted() -> ChatLoadState.Started(chatItems, ChatSessionState.Started(chatReady, author))
            chatState.isActive() -> ChatLoadState.Created(chatItems, ChatSessionState.Initial(agents))
            chatState.isMissingEmail() -> ChatLoadState.MissingEmail(chatItems, ChatSessionState.Initial(agents))
            chatState.isInitial() -> ChatLoadState.Initial(chatItems, ChatSessionState.Initial(agents))
            // Finished takes its reason from the state manager rather than from any field of this
            // class.
            chatState.isFinished() -> ChatLoadState.Finished(chatState.getEndReason(), beaconDatastore.chatConfig.emailTranscriptEnabled)
            else -> return
        }

        postViewState(loadState)
    }
}
