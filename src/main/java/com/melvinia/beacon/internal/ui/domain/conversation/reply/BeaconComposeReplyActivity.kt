/*
 * Shows a reply composer inside a bottom sheet for the conversation whose id arrives as an intent
 * extra, and sends every user action to a view model chosen by screen name. The view model answers
 * in two ways. Through handleState it switches the layout between loading, error and compose modes
 * and fills in attachments and message text. Through handleEvent it closes the screen, flags the
 * message field or shows attachment errors. The screen never finishes on its own: closing first
 * dispatches CloseScreen, and the activity ends only when a CloseReplyScreen event or a Reset
 * state comes back. setUp runs before the first LoadForm because setMessageText relies on the
 * lateinit validationWatcher.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.melvinia.beacon.analytics.Screen
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.form.AttachmentAction
import com.melvinia.beacon.form.AttachmentEffect
import com.melvinia.beacon.form.AttachmentErrorEvent
import com.melvinia.beacon.form.CloseReplyScreen
import com.melvinia.beacon.form.DismissReplyScreen
import com.melvinia.beacon.form.FormAction
import com.melvinia.beacon.form.FormState
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconAttachmentsView
import com.melvinia.beacon.internal.ui.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.getDataUri
import com.melvinia.beacon.internal.ui.extensions.getIntentStringExtra
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.setTextAndSelect
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_compose_reply.touch_outside
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class BeaconComposeReplyActivity : BaseActivity() {
    /**
     * The view model is looked up with the Screen.COMPOSE_REPLY name as a Koin qualifier, so this
     * screen gets the instance registered under that name.
     */
    override val viewModel: BeaconViewModel by lazy {
        getViewModel<BeaconViewModel>(named(Screen.COMPOSE_REPLY.name))
    }

    private val composeContainer: ScrollView by lazy {
        findViewById<ScrollView>(R.id.compose_reply_container)
    }

    private val message: AppCompatEditText by lazy {
        findViewById<AppCompatEditText>(R.id.beacon_send_reply_message)
    }

    private val heading: TextView by lazy {
        findViewById<TextView>(R.id.beacon_send_reply_heading)
    }

    private val composerBottomBar: BeaconComposerBottomBar by lazy {
        findViewById<BeaconComposerBottomBar>(R.id.beacon_send_reply_bottom_bar)
    }

    private val attachmentView: BeaconAttachmentsView by lazy {
        findViewById<BeaconAttachmentsView>(R.id.beacon_send_reply_attachments)
    }

    private val beaconLoading: BeaconLoadingView by lazy {
        findViewById<BeaconLoadingView>(R.id.beacon_message_loading)
    }

    private val beaconMessage: BeaconMessageView by lazy {
        findViewById<BeaconMessageView>(R.id.beacon_message_error_view)
    }

    private val bottomSheet: FrameLayout by lazy {
        findViewById<FrameLayout>(R.id.bottom_sheet)
    }

    /**
     * Read from the intent on every access; it holds the message id given to startForResult and is
     * passed to loading, sending and closing.
     */
    private val messageExtra: String
        get() = getIntentStringExtra(messageExtraKey)

    /**
     * The last attachments map that was drawn. It starts empty, so the first non-empty map from
     * the view model always renders.
     */
    private var attachmentStates = mapOf<String, AttachmentEffect>()

    /**
     * Assigned in observeMessageText; setMessageText detaches it and attaches it again around
     * programmatic edits.
     */
    private lateinit var validationWatcher: TextWatcher

    companion object {
        /**
         * The request code and the two result codes are vars, but nothing in this class changes
         * them, so callers always see 99, 100 and 101.
         */
        private var requestCode = 99
        private var resultOkCode = 100
        private var resultCancelCode = 101

        private const val messageExtraKey = "com.melvinia.beacon.ui.EXTRA_MESSAGE"

        /**
         * The caller's onActivityResult receives request code 99. The result code is then 100, 101
         * or the platform RESULT_OK, depending on how the screen closed.
         */
        fun startForResult(
            context: Activity,
            messageId: String
        ) {
            Intent(context, BeaconComposeReplyActivity::class.java).also { intent ->
                intent.putExtra(messageExtraKey, messageId)
                context.startActivityForResult(intent, getRequestCode())
            }
        }

        fun getResultOkCode() = resultOkCode

        fun getResultCancelCode() = resultCancelCode

        fun getRequestCode() = requestCode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_compose_reply)
        setUp()
        // A recreated activity has a non-null bundle, so the form is loaded only on first creation
        // and not dispatched again after, for example, a rotation.
        if (savedInstanceState == null) {
            viewModel.dispatch(FormAction.LoadForm(messageExtra))
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 1009 is handled; when getDataUri gives null,
        // nothing is dispatched.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            data.getDataUri()?.let {
                viewModel.dispatch(FormAction.AttachmentSelected(it))
            }
        }
    }

    /**
     * Back does not finish the activity directly; like a tap outside or a hidden sheet, it asks
     * the view model to close with the current text.
     */
    override fun onBackPressed() {
        dismissSheet()
    }

    override fun bindLabels() {
        message.hint = stringResolver.addYourMessageHint()
        heading.text = stringResolver.addReply()
    }

    private fun setUp() {
        configureBottomSheet()
        touch_outside.setOnClickListener { dismissSheet() }
        observeMessageText()
        bindLabels()
    }

    /**
     * Reset ends the screen with RESULT_OK, AttachmentEffect.Idle shows the generic attachment
     * error snack, and any other state is ignored.
     */
    override fun handleState(state: ViewState) {
        when (state) {
            is FormState.Form -> {
                renderState(state)
            }
            is FormState.Reset -> {
                finishWithSuccess()
            }
            is FormState.Initial -> {
                showLoadingState()
            }
            is FormState.Error -> {
                showErrorState(state)
            }
            is AttachmentEffect.Idle -> {
                showAttachmentSnack()
            }
            else -> {
                // no-op
            }
        }
    }

    private fun showComposeState() {
        composeContainer.show()
        composerBottomBar.show()
        beaconMessage.hide()
        beaconLoading.hide()
    }

    private fun showLoadingState() {
        beaconLoading.show()
        beaconLoading.hideKeyboard()
        beaconMessage.hide()
        composeContainer.hide()
        composerBottomBar.hide()
    }

    /**
     * The error view's retry action resends whatever text the message field currently holds, using
     * the same path as the send button.
     */
    private fun showErrorState(error: FormState.Error) {
        beaconMessage.show()
        beaconMessage.setError(error) {
            submitAttachment(message.text.toString())
        }
        beaconLoading.hide()
        beaconLoading.hideKeyboard()
        composerBottomBar.hide()
    }

    /**
     * The attachment button is flagged as full only when the count is exactly 3. The send button's
     * enabled state follows formValid, which comes from ValidateForm dispatches.
     */
    private fun renderState(viewState: FormState.Form) {
        showComposeState()
        composerBottomBar.render(
            allowAttachments = viewState.formOptions.allowAttachments,
            attachmentsReachedMax = viewState.countAttachments() == 3,
            validForm = viewState.formValid,
            attachmentClick = { showFileSelector() },
            sendClick = { submitAttachment(message.text.toString()) }
        )
        renderAttachments(
            viewState,
            { attachment -> openFile(attachment.toUri()) },
            { attachmentState -> viewModel.dispatch(AttachmentAction.DeleteAttachment(attachmentState)) }
        )
        resolveMessageText(viewState.message, viewState.draft)
    }

    private fun renderAttachments(
        viewState: FormState.Form,
        onAttachmentClick: (attachment: Attachment) -> Unit,
        onRemove: (uniqueId: String) -> Unit
    ) {
        // Don't re-add the previous attachments
        if (attachmentStates != viewState.attachments) {
            attachmentStates = viewState.attachments
            // Added and deleted effects both pass their attachmentState to attachmentView.render.
            // Every other kind of effect in the map is skipped.
            viewState.attachments.values.forEach {
                when (it) {
                    is AttachmentEffect.AddedAttachment -> attachmentView.render(
                        it.attachmentState,
                        onAttachmentClick,
                        onRemove
                    )
                    is AttachmentEffect.DeletedAttachment -> attachmentView.render(
                        it.attachmentState,
                        onAttachmentClick,
                        onRemove
                    )
                    else -> {}
                }
            }
        }
    }

    private fun showAttachmentError(attachmentError: AttachmentError) {
        // An error with a null message produces no snack at all.
        attachmentError.message?.let { attachmentView.snack(it) }
    }

    private fun showAttachmentSnack() {
        attachmentView.snack(stringResolver.attachmentErrorText())
    }

    private fun dismissSheet() {
        // The view model decides from the id and the text whether to reply with CloseReplyScreen,
        // which carries hasDraft, or with DismissReplyScreen.
        viewModel.dispatch(FormAction.CloseScreen(messageExtra, message.text.toString()))
    }

    private fun finishWithSuccess() {
        // This uses the platform RESULT_OK, not the class's resultOkCode, so the caller has to
        // tell -1 apart from 100.
        setResult(Activity.RESULT_OK)
        finishActivity()
    }

    private fun finishWithResult(hasDraft: Boolean) {
        // With hasDraft true the result is 100; with false it is 101.
        setResult(if (hasDraft) resultOkCode else resultCancelCode)
        finishActivity()
    }

    private fun finishActivity() {
        finish()
        // Runs after finish so that the slide-down animation replaces the default exit transition.
        applyExitTransition()
    }

    private fun showMessageError() {
        showComposeState()
        // The message field shows the custom-fields validation text, and the compose layout is
        // made visible again in case another mode was showing.
        message.error = stringResolver.customFieldsValidationText()
    }

    private fun submitAttachment(message: String) {
        // The attachments are taken from the attachments view, not from the last state. The
        // message is the text passed in, which every caller reads from the field at the moment of
        // the click.
        viewModel.dispatch(
            FormAction.SendReply(
                conversationId = messageExtra,
                message = message,
                attachments = attachmentView.attachments
            )
        )
    }

    private fun resolveMessageText(
        fallbackText: String,
        draft: String
    ) {
        // A non-empty draft wins. Draft "hi" with message "x" sets "hi"; an empty draft falls back
        // to "x".
        if (draft.isEmpty()) {
            setMessageText(fallbackText)
        } else {
            setMessageText(draft)
        }
    }

    private fun openFile(fileUri: Uri) {
        openFileFromUri(fileUri)
    }

    private fun showFileSelector() {
        openFileSelector()
    }

    private fun observeMessageText() {
        // Every user edit dispatches ValidateForm with the whole text. The answer comes back as
        // formValid in the next Form state.
        validationWatcher = message.afterTextChanged {
            viewModel.dispatch(FormAction.ValidateForm(message.text.toString()))
        }
    }

    private fun configureBottomSheet() {
        // The sheet opens expanded and can be hidden, so swiping it down reaches STATE_HIDDEN, and
        // that goes through dismissSheet like back does.
        BottomSheetBehavior.from(bottomSheet).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            isHideable = true
            setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(
                    bottomSheet: View,
                    slideOffset: Float
                ) {
                }

                override fun onStateChanged(
                    bottomSheet: View,
                    newState: Int
                ) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismissSheet()
                    }
                }
            })
        }
    }

    private fun applyExitTransition() {
        overridePendingTransition(R.anim.hs_beacon_slide_in_down, R.anim.hs_beacon_slide_out_down)
    }

    private fun setMessageText(text: String) {
        val builder = text.toSpannableStringBuilder()
        // Text is written only into an empty field, so once the user has typed, later Form states
        // never overwrite their input. For example, an empty field with draft "abc" gets "abc",
        // while a field holding "ab" stays unchanged.
        if (message.text.isNullOrEmpty() && message.text != builder) {
            message.removeTextChangedListener(validationWatcher) // Avoid validating while the text is set here
            message.setTextAndSelect(text)
            message.addTextChangedListener(validationWatcher)
        }
    }

    override fun handleEvent(event: ViewEvent) {
        // DismissReplyScreen keeps the screen open and marks the message field; events of any
        // other type are ignored.
        if (event is CloseReplyScreen) {
            finishWithResult(hasDraft = event.hasDraft)
        } else if (event is DismissReplyScreen) {
            showMessageError()
        } else if (event is AttachmentErrorEvent) {
            showAttachmentError(event.error)
        }
    }
}
