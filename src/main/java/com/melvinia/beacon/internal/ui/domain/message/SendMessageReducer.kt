/*
 * Turns message-form intents into posted view states and events for a contact form with name,
 * email, subject, message, custom fields and attachments. handle routes each intent to a private
 * step. The loaded MessageFormState.Form is cached in the form field, and each validation or
 * attachment step posts a modified copy of it. Loading the form and sending the message are
 * launched on uiContext and switch to ioContext for the use-case call, while attachment copying
 * runs entirely on ioContext. Drafts and a login email are written to BeaconDatastore instead of
 * being posted as view state.
 */
package com.melvinia.beacon.internal.ui.domain.message

import android.net.Uri
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.form.AttachmentAction
import com.melvinia.beacon.form.AttachmentEffect
import com.melvinia.beacon.form.AttachmentErrorEvent
import com.melvinia.beacon.form.AttachmentState
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.form.AuthAction
import com.melvinia.beacon.form.MessageFormAction
import com.melvinia.beacon.form.MessageFormState
import com.melvinia.beacon.form.OpenFileSelector
import com.melvinia.beacon.form.MissingFields
import com.melvinia.beacon.form.getAddedAttachments
import com.melvinia.beacon.internal.core.extensions.isValidForEmail
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.redux.StateEventViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import timber.log.Timber

/**
 * uiContext and ioContext default to the Main and IO dispatchers and decide where states are
 * posted and where use-case work runs.
 */
internal class SendMessageReducer(
    private val datastore: BeaconDatastore,
    private val loadMessageFormUseCase: MessageFormLoader,
    private val sendMessageUseCase: SendMessageUseCase,
    private val attachmentHelper: AttachmentManager,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : StateEventViewModel() {

    /**
     * Assigned only by loadForm. Every handler except SaveForm, SendMessage, Retry, Reset,
     * SelectAttachment, Cancel and Login reads it, so those actions must not arrive before a form
     * has loaded.
     */
    private lateinit var form: MessageFormState.Form

    /**
     * Logs any exception that escapes a coroutine launched in scope and posts ViewState.Failure
     * with it. loadForm catches its own errors, so this handler catches failures from sendMessage
     * and from uploadAttachment errors other than AttachmentError.
     */
    private val exceptionHandler =
        SendMessageReducer.SendMessageExceptionHandler(this)

    /**
     * Every launch in this class goes through this scope so the handler above is installed, and
     * each launch adds uiContext or ioContext on top.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * Dispatches on the intent type alone and never reads previousState. Any intent not matched
     * below posts ViewState.Empty.
     */
    override fun handle(action: ViewIntent, previousState: ViewState) {
        when (action) {
            is MessageFormAction.ValidateName -> {
                validateName(action.name)
            }
            is MessageFormAction.ValidateEmail -> {
                validateEmail(action.email)
            }
            is MessageFormAction.ValidateCustomField -> {
                toggleCustomField(action.field, action.value)
            }
            is MessageFormAction.ValidateMessage -> {
                validateMessage(action.message)
            }
            is MessageFormAction.ValidateSubject -> {
                validateSubject(action.subject)
            }
            is MessageFormAction.SaveForm -> {
                saveContactFormDraft(action)
            }
            is MessageFormAction.SendMessage -> {
                sendMessage(action)
            }
            is MessageFormAction.Retry -> {
                // Retry and Reset both call loadForm, which reposts the cached form once one
                // exists, so after a load neither one discards missing-field flags or attachments.
                loadForm()
            }
            is MessageFormAction.SelectAttachment -> {
                // Selecting an attachment changes no form state; it only emits an OpenFileSelector event.
                postViewEvent(OpenFileSelector.INSTANCE)
            }
            is MessageFormAction.Reset -> {
                loadForm()
            }
            is MessageFormAction.Cancel -> {
                postViewEvent(ViewEvent.Idle)
            }
            is MessageFormAction.AttachmentSelected -> {
                uploadAttachment(action.fileUri)
            }
            is AttachmentAction.DeleteAttachment -> {
                putErrorEntry(action)
            }
            is AuthAction.Login -> {
                // Login posts no state and stores the email only if it passes isValidForEmail.
                updateEmail(action.email)
            }
            else -> {
                postViewState(ViewState.Empty)
            }
        }
    }

    /**
     * Copies the picked file to local storage on ioContext, then records it with addAttachment. An
     * AttachmentError becomes an AttachmentErrorEvent. Once the attachment limit is reached,
     * AttachmentEffect.Idle is posted and nothing is copied.
     */
    private fun uploadAttachment(uri: Uri) {
        if (areAttachmentsUploaded().not()) {
            scope.launch(ioContext) {
                try {
                    val attachment = attachmentHelper.copyToLocal(uri)
                    addAttachment(attachment)
                } catch (attachmentError: AttachmentError) {
                    postViewEvent(AttachmentErrorEvent(attachmentError))
                }
            }
        } else {
            postViewState(AttachmentEffect.Idle)
        }
    }

    /**
     * Entries are keyed by nameWithExtension, so a file whose name matches an existing entry
     * replaces that entry instead of adding another. This runs inside the ioContext coroutine
     * started by uploadAttachment.
     */
    private fun addAttachment(attachment: Attachment) {
        val newMap = form.attachments.toMutableMap()
        newMap[attachment.nameWithExtension] =
            AttachmentEffect.AddedAttachment(AttachmentState.Added(attachment))

        form = form.copy(attachments = newMap)
        postViewState(form)
    }

    /**
     * Handles DeleteAttachment by overwriting the file's entry with a DeletedAttachment instead of
     * removing the key. areAttachmentsUploaded counts only Added entries, so with three files
     * added, deleting one drops the count to two and allows another upload.
     */
    private fun putErrorEntry(action: AttachmentAction.DeleteAttachment) {
        val newMap = form.attachments.toMutableMap()
        newMap[action.fileName] =
            AttachmentEffect.DeletedAttachment(AttachmentState.Deleted(action.fileName))

        form = form.copy(attachments = newMap)
        postViewState(form)
    }

    /**
     * Used after a send returns FormValidationError: the use case's missing fields replace the
     * cached ones and formValid is derived from them.
     */
    private fun updateFormState(missingFields: MissingFields) {
        form = form.copy(
            missingFields = missingFields,
            formValid = missingFields.noneMissing
        )
        postViewState(form)
    }

    /**
     * Like updateFormState, except formValid is passed in separately. Every caller in this class
     * passes missingFields.noneMissing.
     */
    private fun applyFormStateWithFlag(isValid: Boolean, missingFields: MissingFields) {
        form = form.copy(
            missingFields = missingFields,
            formValid = isValid
        )
        postViewState(form)
    }

    private fun saveContactFormDraft(action: MessageFormAction.SaveForm) {
        // No draft is saved while the form is still loading. Otherwise the current field values
        // overwrite any earlier draft in the datastore.
        if (getStateData().value != MessageFormState.Loading) {
            datastore.contactFormDraft = PreFilledForm(
                name = action.formFieldValues.name,
                email = action.formFieldValues.email,
                subject = action.formFieldValues.subject,
                message = action.formFieldValues.message,
                customFieldValues = action.formFieldValues.nonEmptyFieldValues(),
                attachments = action.formFieldValues.attachments
            )
        }
    }

    /**
     * Posts Loading first, then sends on ioContext with whatever getAddedAttachments returns from
     * the attachment map. A FormValidationError is merged into the cached form so the fields show
     * as missing, and any other result is posted as it is.
     */
    private fun sendMessage(action: MessageFormAction.SendMessage) = scope.launch(uiContext) {
        postViewState(ViewState.Loading)

        val newState =
            withContext(ioContext) { sendMessageUseCase.sendMessage(action, form.attachments.getAddedAttachments()) }

        when (newState) {
            is MessageFormState.FormValidationError -> updateFormState(newState.missingFields)
            else -> postViewState(newState)
        }
    }

    private fun updateEmail(email: String) {
        if (email.isValidForEmail()) {
            datastore.email = email
        }
    }

    /**
     * A field fails only when it is required and its value is either emptyCustomFieldValue() or
     * holds an empty string. Example: a required field with "" gives false, and an optional field
     * with "" gives true.
     */
    private fun isFieldValid(field: BeaconCustomField, value: BeaconCustomFieldValue) =
        !(field.required && (value == emptyCustomFieldValue() || value.value.isEmpty()))

    /**
     * Writes into the form's customFieldValues map in place, keyed by field id, without copying
     * the form. toggleCustomField posts the state afterwards.
     */
    private fun putCustomFieldValue(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        form.customFieldValues[field.id] = value.value
    }

    private fun validateEmail(email: String) {
        // A stored datastore email makes this check pass whatever is typed. Without one, the typed
        // text must pass isValidForEmail, so no stored email and input "abc" gives emailMissing
        // true.
        val isInvalid = !datastore.userHasEmail() && !email.isValidForEmail()
        val missingFields = form.missingFields.copy(emailMissing = isInvalid)
        applyFormStateWithFlag(missingFields.noneMissing, missingFields)
    }

    /**
     * Keeps missingRequiredCustomFields in step with the latest value. A valid value removes the
     * field if it is listed, and an invalid value adds it if it is absent. When nothing changes
     * (valid and unlisted), newMissingFields is null and the current missing fields are reposted.
     */
    private fun toggleCustomField(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        putCustomFieldValue(field, value)

        val newMissingFields =
            if (isFieldValid(field, value)) {
                val fieldInMissingList =
                    form.missingFields.missingRequiredCustomFields.find { it.id == field.id }
                fieldInMissingList?.let {
                    form.missingFields.copy(
                        missingRequiredCustomFields = form.missingFields.missingRequiredCustomFields.toMutableList()
                            .apply { remove(it) }
                    )
                }
            } else {
                val fieldInMissingList =
                    form.missingFields.missingRequiredCustomFields.find { it.id == field.id }
                if (fieldInMissingList == null) {
                    form.missingFields.copy(
                        missingRequiredCustomFields = form.missingFields.missingRequiredCustomFields.toMutableList()
                            .apply { add(field) }
                    )
                } else {
                    // if missing fields object already contains the field, don't apply change
                    null
                }
            }

        applyFormStateWithFlag(
            isValid = (newMissingFields ?: form.missingFields).noneMissing,
            missingFields = newMissingFields ?: form.missingFields
        )
    }

    private fun validateMessage(message: String) {
        // Unlike name and subject, the message does not depend on form options, so a blank message
        // always counts as missing.
        val isInvalid = message.isBlank()
        val missingFields = form.missingFields.copy(messageMissing = isInvalid)
        applyFormStateWithFlag(missingFields.noneMissing, missingFields)
    }

    private fun loadForm() {
        if (this::form.isInitialized) {
            postViewState(form)
        } else {
            scope.launch(uiContext) {
                try {
                    postViewState(ViewState.Loading)
                    // The fetched form is cached before it is posted. Any throwable becomes
                    // MessageFormState.Error instead of reaching the scope's exception handler.
                    val form = withContext(ioContext) { loadMessageFormUseCase.loadFormData() }
                    this@SendMessageReducer.form = form
                    postViewState(this@SendMessageReducer.form)
                } catch (exception: Throwable) {
                    postViewState(MessageFormState.Error(exception))
                }
            }
        }
    }

    private fun validateName(name: String) {
        // The name counts as missing only when the form shows a name field. With showName false,
        // any name passes, even a blank one.
        val isInvalid = form.formOptions.showName && name.isBlank()
        val missingFields = form.missingFields.copy(nameMissing = isInvalid)
        applyFormStateWithFlag(missingFields.noneMissing, missingFields)
    }

    private fun validateSubject(subject: String) {
        // Same rule as the name, applied through showSubject.
        val isInvalid = form.formOptions.showSubject && subject.isBlank()
        val missingFields = form.missingFields.copy(subjectMissing = isInvalid)
        applyFormStateWithFlag(missingFields.noneMissing, missingFields)
    }

    private class SendMessageExceptionHandler(private val reducer: SendMessageReducer) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "BeaconSendMessageReducer CoroutineExceptionHandler Caught $exception")
            reducer.postViewState(ViewState.Failure(exception))
        }
    }

    // no further uploads once three attachments have been added
    private fun areAttachmentsUploaded(): Boolean {
        // DeletedAttachment entries are skipped, so deleted files do not take up a slot.
        return form.attachments.values.count { value ->
            value is AttachmentEffect.AddedAttachment
        } == 3
    }

}
