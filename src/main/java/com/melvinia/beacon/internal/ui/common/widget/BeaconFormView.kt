/*
 * Shows a contact form of name, subject, message and email fields plus custom fields and
 * attachments, and turns each MessageFormState.Form into view updates. render is the entry point:
 * it compares the incoming form options, prefill, missing fields and attachments with the last
 * values applied, held in the current* fields, and redoes only the parts that differ, while custom
 * fields are re-rendered on every call. Field setup attaches FocusBasedTextWatcher callbacks, the
 * missing-field pass sets error texts, and areFieldsValid and formFieldValues read the typed
 * values back for the caller. Child views come from the layout inflated in onFinishInflate, so
 * that must run before any field is touched.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.form.AttachmentEffect
import com.melvinia.beacon.form.FormFieldValues
import com.melvinia.beacon.form.MessageFormState
import com.melvinia.beacon.form.MissingFields
import com.melvinia.beacon.form.noMissingFields
import com.melvinia.beacon.internal.core.extensions.isValidForEmail
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.invalidBeaconContactForm
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm
import com.melvinia.beacon.ui.R
import org.koin.core.scope.Scope

/**
 * Implements KoinAccessor so that getKoin() is available for resolving the string resolver and the
 * datastore.
 */
internal class BeaconFormView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr), KoinAccessor {

    /**
     * Each child view is looked up on first read and then cached; the lookup only finds the
     * children after onFinishInflate has inflated the layout into this view.
     */
    private val name: EditText by lazy { findViewById<EditText>(R.id.message_name) }
    private val subject: EditText by lazy { findViewById<EditText>(R.id.message_subject) }
    private val message: EditText by lazy { findViewById<EditText>(R.id.message_message) }
    private val email: EditText by lazy { findViewById<EditText>(R.id.message_email) }
    private val nameInputLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_name_input_layout) }
    private val subjectInputLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_subject_input_layout) }
    private val messageInputLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_message_input_layout) }
    private val emailInputLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_email_input_layout) }
    private val customFields: BeaconFormCustomFieldsView by lazy { findViewById<BeaconFormCustomFieldsView>(R.id.message_custom_fields) }
    private val attachments: BeaconAttachmentsView by lazy { findViewById<BeaconAttachmentsView>(R.id.message_attachments) }

    /**
     * These hold the last applied values, and render compares each incoming part against them by
     * equality. Because they start as the invalid form, no missing fields, no attachments and the
     * empty prefill, an incoming part equal to its starting value causes no update on the first
     * render.
     */
    private var currentFormOptions: BeaconContactForm = invalidBeaconContactForm()
    private var currentMissingFields: MissingFields = noMissingFields()
    private var currentAttachments: Map<String, AttachmentEffect> = mapOf()
    private var currentPreFilledForm: PreFilledForm = emptyPreFilledForm()

    /**
     * The root scope is resolved when the view is constructed, while the two dependencies below
     * are fetched from it only on first use.
     */
    private val rootScope: Scope = getKoin().rootScope

    private val stringResolver: BeaconStrings by lazy { rootScope.get<BeaconStrings>() }
    private val datastore: BeaconDatastore by lazy { rootScope.get<BeaconDatastore>() }

    /**
     * Sets the labels as floating hints on the TextInputLayouts rather than on the EditTexts; this
     * runs once, after inflation.
     */
    private fun applyStrings() {
        nameInputLayout.hint = stringResolver.nameLabel()
        subjectInputLayout.hint = stringResolver.subject()
        messageInputLayout.hint = stringResolver.messageLabel()
        emailInputLayout.hint = stringResolver.emailAddress()
    }

    /**
     * Acts only when the flag is set. Empty text gets the shared required-field message, non-empty
     * text that fails isValidForEmail gets the email-specific message, and valid text leaves the
     * layout unchanged. None of these check methods clears an error.
     */
    private fun checkEmailFieldMissing(isEmailMissing: Boolean, errorMessage: String) {
        if (isEmailMissing) {
            if (email.text.isEmpty()) {
                emailInputLayout.error = errorMessage
            } else if (!email.text.toString().isValidForEmail()) {
                emailInputLayout.error = stringResolver.emailValidationMessage()
            }
        }
    }

    /**
     * Follows the same pattern as the name and subject checks: the error is set only when the flag
     * is raised and the field is still empty.
     */
    private fun checkMessageFieldMissing(isMessageMissing: Boolean, errorMessage: String) {
        if (isMessageMissing) {
            if (message.text.isEmpty()) {
                messageInputLayout.error = errorMessage
            }
        }
    }

    private fun checkNameFieldMissing(isNameMissing: Boolean, errorMessage: String) {
        if (isNameMissing) {
            if (name.text.isEmpty()) {
                nameInputLayout.error = errorMessage
            }
        }
    }

    private fun checkSubjectFieldMissing(isSubjectMissing: Boolean, errorMessage: String) {
        if (isSubjectMissing) {
            if (subject.text.isEmpty()) {
                subjectInputLayout.error = errorMessage
            }
        }
    }

    /**
     * The line threshold is read from an integer resource once, when the listener is installed
     * during inflation.
     */
    private fun disableParentTouchWhenLinesHitsMax() {
        val linesBeforeScroll =
            resources.getInteger(R.integer.hs_beacon_message_number_of_lines)
        message.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Keeps the parent from intercepting touches once the message has more lines than fit before scrolling
                if (message.lineCount > linesBeforeScroll) {
                    view.parent.requestDisallowInterceptTouchEvent(true)
                }
                // Lets the parent intercept touches again when the gesture ends
                if (event.action and MotionEvent.ACTION_UP != 0 && event.actionMasked and MotionEvent.ACTION_UP != 0) {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                }
                // Returning false leaves the touch unconsumed, so the EditText still handles it as
                // usual.
                return false
            }
        })
    }

    /**
     * The email is checked only when the datastore holds no email for the user; with a stored
     * email, the field passes whatever it contains.
     */
    private fun isEmailValid(): Boolean {
        return if (!datastore.userHasEmail()) email.text.toString().isValidForEmail() else true
    }

    /**
     * The message is required regardless of the form options.
     */
    private fun isMessageValid(): Boolean {
        return message.text.isNotEmpty()
    }

    /**
     * Name and subject are required only when the current form options show them; a hidden field
     * always passes.
     */
    private fun isNameValid(): Boolean {
        if (currentFormOptions.showName && name.text.isEmpty()) return false
        return true
    }

    private fun isSubjectValid(): Boolean {
        if (currentFormOptions.showSubject && subject.text.isEmpty()) return false
        return true
    }

    private fun renderAttachments(
        form: MessageFormState.Form,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        // The whole map is compared. When any entry differs, every entry is rendered again, not
        // only the one that changed.
        if (currentAttachments != form.attachments) {
            currentAttachments = form.attachments

            // Added and deleted effects both hand their attachment state to the attachments view,
            // which decides how to show it; any other effect kind is skipped.
            form.attachments.values.forEach {
                when (it) {
                    is AttachmentEffect.AddedAttachment -> {
                        attachments.render(
                            it.attachmentState,
                            itemClick,
                            deleteClick
                        )
                    }

                    is AttachmentEffect.DeletedAttachment -> {
                        attachments.render(
                            it.attachmentState,
                            itemClick,
                            deleteClick
                        )
                    }

                    else -> {
                    }
                }

            }

        }
    }

    private fun renderFormOptions(
        formOptions: BeaconContactForm,
        isVisitor: Boolean,
        nameDataChanged: () -> Unit,
        subjectDataChanged: () -> Unit,
        messageDataChanged: () -> Unit,
        emailDataChanged: () -> Unit
    ) {
        // Setup runs only when the options differ from the last applied ones, so the watchers
        // below are added once for each distinct options value rather than on every render.
        if (currentFormOptions != formOptions) {
            currentFormOptions = formOptions

            setupEmailEditText(isVisitor, emailDataChanged)
            // Passes the stored datastore name, from which setupNameTextField decides whether the
            // field is shown at all.
            setupNameTextField(
                formOptions.showName,
                isVisitor,
                datastore.name,
                nameDataChanged
            )
            setupSubjectField(formOptions.showSubject, subjectDataChanged)

            // The message field is never hidden here, so its watcher is attached unconditionally.
            message.addTextChangedListener(
                FocusBasedTextWatcher(
                    message,
                    messageInputLayout,
                    messageDataChanged
                )
            )
        }
    }

    /**
     * Overwrites all four fields, including the name and email that setup may have filled from the
     * datastore.
     */
    private fun renderPreFill(prefill: PreFilledForm) {
        name.setText(prefill.name)
        subject.setText(prefill.subject)
        message.setText(prefill.message)
        email.setText(prefill.email)
    }

    /**
     * Only visitors see and edit the email field, which starts from the stored email; for other
     * users the layout is hidden and gets no watcher.
     */
    private fun setupEmailEditText(isVisitor: Boolean, emailDataChanged: () -> Unit) {
        if (isVisitor) {
            emailInputLayout.show()
            email.setText(datastore.email)
            email.addTextChangedListener(
                FocusBasedTextWatcher(
                    email,
                    emailInputLayout,
                    emailDataChanged
                )
            )
        } else {
            emailInputLayout.hide()
        }
    }

    private fun setupNameTextField(
        showName: Boolean,
        isVisitor: Boolean,
        nameValue: String,
        nameDataChanged: () -> Unit
    ) {
        // Shown to visitors, or when no name is stored yet
        if (showName && isVisitor) {
            name.setText(nameValue)
        } else if (!showName || nameValue.isNotEmpty()) {
            // For example, showName true, isVisitor false and a stored name of Ana hides the
            // field. The same call with an empty stored name shows the field empty, with a
            // watcher. showName false always hides it.
            nameInputLayout.hide()
            return
        }
        nameInputLayout.show()
        name.addTextChangedListener(
            FocusBasedTextWatcher(
                name,
                nameInputLayout,
                nameDataChanged
            )
        )
    }

    /**
     * Shows the subject field with a watcher when the options ask for it, and otherwise hides it.
     */
    private fun setupSubjectField(
        showSubject: Boolean,
        subjectDataChangedListener: () -> Unit
    ) {
        if (showSubject) {
            subjectInputLayout.show()
            subject.addTextChangedListener(
                FocusBasedTextWatcher(
                    subject,
                    subjectInputLayout,
                    subjectDataChangedListener
                )
            )
        } else {
            subjectInputLayout.hide()
        }
    }

    /**
     * The checks run in this order and stop at the first failure, so custom fields are consulted
     * only once the built-in fields pass.
     */
    fun areFieldsValid(): Boolean {
        return (isNameValid()
                && isSubjectValid()
                && isMessageValid()
                && isEmailValid()
                && customFields.areCustomFieldsValid())
    }

    /**
     * Reads the current text of all four fields even when a field is hidden, copies the custom
     * field values into a new mutable map and collects each attachment's original URI.
     */
    fun formFieldValues(): FormFieldValues {
        return FormFieldValues(
            name.text.toString(),
            subject.text.toString(),
            message.text.toString(),
            email.text.toString(),
            customFields.values().toMutableMap(),
            attachments.attachments.mapTo(mutableListOf()) {
                it.originalUri
            }
        )
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflates the form layout into this LinearLayout itself; the touch listener and hints set
        // below need the children this creates.
        inflate(context, R.layout.hs_beacon_view_form, this)

        disableParentTouchWhenLinesHitsMax()
        applyStrings()
    }

    fun render(
        state: MessageFormState.Form,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit,
        nameDataChanged: () -> Unit,
        subjectDataChanged: () -> Unit,
        messageDataChanged: () -> Unit,
        emailDataChanged: () -> Unit,
        customFieldsDataChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        isVisitor: Boolean
    ) {
        // Options are applied first, so a changed prefill then overwrites the datastore values
        // that setup put into the name and email fields.
        renderFormOptions(
            formOptions = state.formOptions,
            isVisitor = isVisitor,
            nameDataChanged = nameDataChanged,
            subjectDataChanged = subjectDataChanged,
            messageDataChanged = messageDataChanged,
            emailDataChanged = emailDataChanged
        )

        if (currentPreFilledForm != state.prefill) {
            renderPreFill(state.prefill)
            currentPreFilledForm = state.prefill
        }

        // Custom fields have no change check here and are rendered on every call.
        customFields.render(state, customFieldsDataChanged)

        // Because the prefill is applied before this step, the empty checks see the prefilled
        // text.
        renderMissingFields(state.missingFields)

        renderAttachments(state, itemClick, deleteClick)
    }

    fun renderMissingFields(missingFields: MissingFields) {
        // Callable on its own as well as from render. Because of the equality check, the same
        // flags arriving twice set errors only once, even if the user has since emptied a field.
        if (currentMissingFields != missingFields) {
            currentMissingFields = missingFields

            // One shared required-field message is used for all four fields; only an invalid email
            // gets a different text.
            val errorMessage = stringResolver.customFieldsValidationText()
            checkNameFieldMissing(missingFields.nameMissing, errorMessage)
            checkSubjectFieldMissing(missingFields.subjectMissing, errorMessage)
            checkMessageFieldMissing(missingFields.messageMissing, errorMessage)
            checkEmailFieldMissing(missingFields.emailMissing, errorMessage)
        }
    }

}
