/*
 * Reduces reply-screen intents into view states and events by copying, replacing and reposting one
 * mutable FormState.Form. LoadForm must come first, because it sets form and originalDraft once,
 * and the attachment, delete and body handlers read the lateinit form and would throw if it were
 * still unset. Attachment copies run on the IO context. A send starts on the UI context and
 * switches to IO. The shared sending flag makes a close request during a send post Initial instead
 * of saving a draft.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.net.Uri
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.articles.DraftStore
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.form.AttachmentAction
import com.melvinia.beacon.form.AttachmentEffect
import com.melvinia.beacon.form.AttachmentErrorEvent
import com.melvinia.beacon.form.AttachmentState
import com.melvinia.beacon.form.CloseReplyScreen
import com.melvinia.beacon.form.DismissReplyScreen
import com.melvinia.beacon.form.FormAction
import com.melvinia.beacon.form.FormState
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.redux.StateEventViewModel
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class ComposeReplyReducer(
    private val sendReplyUseCase: ReplySender,
    private val datastore: BeaconDatastore,
    private val draftsProvider: DraftStore,
    private val attachmentHelper: AttachmentManager,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : StateEventViewModel() {

    private val blank = ""
    private lateinit var form: FormState.Form
    private lateinit var originalDraft: String

    /**
     * Uncaught failures from coroutines launched on scope, including exceptions other than
     * AttachmentError in attachFile, are logged here and reach the view as ViewState.Failure.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Timber.e(exception, "BeaconComposeReplyReducer CoroutineExceptionHandler Caught $exception")
        postViewState(ViewState.Failure(exception))
    }
    private val scope = GlobalScope + exceptionHandler

    override fun handle(action: ViewIntent, previousState: ViewState) {
        // Intents matching no branch post ViewState.Empty.
        when (action) {
            is FormAction.LoadForm -> loadDraft(action.conversationId)

            is FormAction.AttachmentSelected -> attachFile(action.fileUri)
            is AttachmentAction.DeleteAttachment -> deleteAttachment(action)

            is FormAction.ValidateForm -> updateBody(action.message)

            is FormAction.CloseScreen -> sendReply(action.conversationId, action.draft)

            is FormAction.SendReply -> {
                submitReply(action.conversationId, action.message, action.attachments)
            }

            else -> postViewState(ViewState.Empty)
        }
    }

    /**
     * True from the start of a send in submitReply until its result arrives, and read by sendReply
     * to block draft saving meanwhile.
     */
    private var sending: Boolean = false

    internal fun setSending(loading: Boolean) {
        sending = loading
    }

    private fun attachFile(uri: Uri) {
        // The limit is checked here and again in addAttachment because copies finish later. With
        // two attachments added, two quick selections both pass this check, the first finished
        // copy makes three, and the second then posts Idle.
        if (isAttachmentLimitReached()) {
            postViewState(AttachmentEffect.Idle)
        } else {
            scope.launch(ioContext) {
                try {
                    // Only AttachmentError becomes a view event, and any other exception goes to
                    // exceptionHandler.
                    val attachment = attachmentHelper.copyToLocal(uri)
                    addAttachment(attachment)
                } catch (error: AttachmentError) {
                    postViewEvent(AttachmentErrorEvent(error))
                }
            }
        }
    }

    private fun addAttachment(attachment: Attachment) {
        if (isAttachmentLimitReached()) {
            postViewState(AttachmentEffect.Idle)
        } else {
            // Entries are keyed by nameWithExtension, so a file with an already used name replaces
            // that entry rather than adding another.
            val attachments = form.attachments.toMutableMap().apply {
                this[attachment.nameWithExtension] = AttachmentEffect.AddedAttachment(
                    AttachmentState.Added(attachment)
                )
            }
            // formValid is recomputed from the current message and new map, and any entry makes it
            // true.
            val newForm = form.copy(attachments = attachments, formValid = hasContent(form.message, attachments))
            form = newForm
            postViewState(form)
        }
    }

    private fun deleteAttachment(deleteForm: AttachmentAction.DeleteAttachment) {
        // Deletion keeps the key and swaps its value for a DeletedAttachment marker, so the map
        // never shrinks, yet the limit check counts only AddedAttachment values and a slot frees
        // up.
        val attachments = form.attachments.toMutableMap().apply {
            this[deleteForm.fileName] = AttachmentEffect.DeletedAttachment(
                AttachmentState.Deleted(deleteForm.fileName)
            )
        }
        val newForm = form.copy(attachments = attachments, formValid = form.formValid)
        form = newForm
        postViewState(form)
    }

    private fun loadDraft(conversationId: String) {
        // Only the first LoadForm builds the form, and later loads repost it with the typed
        // message and attachments intact. formValid starts true for a non-empty stored draft even
        // though message is blank.
        if (!this::form.isInitialized) {
            val contactForm = datastore.contactFormOptions
            originalDraft = draftsProvider.getDraft(conversationId)
            form = FormState.Form(
                formOptions = contactForm,
                message = blank,
                attachments = emptyMap(),
                formValid = originalDraft.isNotEmpty(),
                draft = originalDraft
            )
        }
        postViewState(form)
    }

    private fun sendReply(conversationId: String, message: String) {
        // While a send runs, closing posts Initial and leaves the stored draft untouched.
        if (sending) {
            postViewState(FormState.Initial)
        } else {
            saveDraft(conversationId, message)
        }
    }

    private fun submitReply(
        conversationId: String,
        message: String,
        attachments: List<Attachment>
    ) = when {
        // Validity here comes from the intent's own message and attachments, not from form.
        hasContent(message, attachments) -> {
            scope.launch(uiContext) {
                setSending(true)
                postViewState(FormState.Initial)

                // The send, clearing of sending and result post all run on the IO context, with
                // the flag cleared before the result is posted.
                withContext(ioContext) {
                    val result = sendReplyUseCase.sendReply(conversationId, message, attachments)

                    setSending(false)

                    postViewState(result)
                }
            }
        }
        else -> {
            // With nothing to send, no coroutine is launched and the view is asked to dismiss.
            postViewEvent(DismissReplyScreen.INSTANCE)
        }
    }

    private fun saveDraft(conversationId: String, message: String) {
        draftsProvider.saveDraft(conversationId, message)

        // A blank message is still saved but reported as no draft, so "  " yields
        // CloseReplyScreen(false).
        val hasDraft = message.isNotBlank()
        postViewEvent(CloseReplyScreen(hasDraft))
    }

    private fun updateBody(message: String) {
        // draft is cleared on the first edit, so the loaded draft text stops travelling with later
        // form states.
        val newForm = form.copy(
            message = message,
            formValid = hasContent(message, form.attachments),
            draft = blank
        )
        form = newForm
        postViewState(form)
    }

    private fun hasContent(message: String, attachments: List<Attachment>) = when {
        attachments.isEmpty() -> message.isNotBlank()
        else -> true
    }

    /**
     * This map form counts deleted markers too, so a form whose only attachment was deleted and
     * whose message is blank still counts as having content.
     */
    private fun hasContent(message: String, attachments: Map<String, AttachmentEffect>) = when {
        attachments.isEmpty() -> message.isNotBlank()
        else -> true
    }

    // A reply holds at most three added attachments.
    private fun isAttachmentLimitReached() =
        form.attachments.entries.filter { it.value is AttachmentEffect.AddedAttachment }.size >= 3
}
