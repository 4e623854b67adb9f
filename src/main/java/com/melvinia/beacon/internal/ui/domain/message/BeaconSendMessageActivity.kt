/*
 * Drives the send-a-message screen by turning view-model states into one visible panel at a time:
 * loading, form, sent confirmation or error. Form edits, attachment picks, sends and retries go
 * back to the view model as MessageFormAction dispatches. Rendered states come back through
 * handleState, and one-off effects come back through handleEvent. The collapsing app bar is
 * expanded on the first form render and collapsed when the keyboard opens or the message is sent.
 * AppBarStateListener turns scroll offsets into expanded, collapsed or idle changes, which swap
 * the header views for a plain title.
 */
package com.melvinia.beacon.internal.ui.domain.message

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconAgentsView
import com.melvinia.beacon.internal.ui.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.ui.common.widget.BeaconFormView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColorWhenOnLightBackground
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.collapse
import com.melvinia.beacon.internal.ui.extensions.expand
import com.melvinia.beacon.internal.ui.extensions.getDataUri
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.form.AttachmentAction
import com.melvinia.beacon.form.AttachmentEffect
import com.melvinia.beacon.form.AttachmentErrorEvent
import com.melvinia.beacon.form.MessageFormAction
import com.melvinia.beacon.form.MessageFormState
import com.melvinia.beacon.form.OpenFileSelector
import com.melvinia.beacon.form.MissingFields
import com.melvinia.beacon.form.defaultState
import com.melvinia.beacon.analytics.Screen
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.ui.R
import kotlin.math.abs
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconSendMessageActivity : BaseActivity() {

    /**
     * The view model is looked up under the SEND_MESSAGE screen name, so this screen gets its own
     * instance rather than another screen's.
     */
    override val viewModel: BeaconViewModel by viewModel(named(Screen.SEND_MESSAGE.name))
    private val datastore: BeaconDatastore by getKoin().rootScope.inject()
    /**
     * Each view is found lazily and the first result is cached, so no view may be touched before
     * setContentView runs in onCreate.
     */
    private val beaconBottomBar by lazy<BeaconComposerBottomBar> { findViewById(R.id.beacon_send_message_bottom_bar) }
    private val beaconAgents by lazy<BeaconAgentsView> { findViewById(R.id.beacon_messages_agents) }
    private val beaconForm by lazy<BeaconFormView> { findViewById(R.id.beacon_message_form) }
    private val beaconSent by lazy<View> { findViewById(R.id.beacon_message_sent_container) }
    private val beaconSentTitle by lazy<TextView> { findViewById(R.id.beacon_message_sent_title) }
    private val beaconSentDescription by lazy<TextView> { findViewById(R.id.beacon_message_sent_description) }
    private val beaconSentIcon by lazy<ImageView> { findViewById(R.id.beacon_message_sent_icon) }
    private val goToPreviousMessagesButton by lazy<Button> { findViewById(R.id.message_action_sent_previous_messages) }
    private val beaconLoading by lazy<BeaconLoadingView> { findViewById(R.id.beacon_message_loading) }
    private val beaconMessage by lazy<BeaconMessageView> { findViewById(R.id.beacon_message_error_view) }
    private val appBarLayout by lazy<AppBarLayout> { findViewById(R.id.appbar_layout) }
    private val collapsingToolbar by lazy<CollapsingToolbarLayout> { findViewById(R.id.collapsing_toolbar) }
    private val toolbarExpandedContent by lazy<View> { findViewById(R.id.toolbar_expanded_content) }
    private val expandedTitle by lazy<TextView> { findViewById(R.id.toolbar_expanded_title) }
    private val toolbarHeader by lazy<TextView> { findViewById(R.id.beacon_message_toolbar_subtitle1) }
    private val toolbarSubtitle by lazy<TextView> { findViewById(R.id.beacon_message_toolbar_subtitle2) }
    /**
     * Stops renderContent from expanding the app bar again on later form renders, which happen
     * after every field validation.
     */
    private var expandedOnce = false

    init {
        defaultState()
    }

    private fun showExpandedHeader() {
        // A single space keeps the collapsed title empty while the header views carry the text.
        collapsingToolbar.title = " "
        toolbarHeader.visibility = View.VISIBLE
        toolbarSubtitle.visibility = View.VISIBLE
        beaconAgents.visibility = View.VISIBLE
    }

    private fun showLoading() {
        beaconLoading.hideKeyboard()
        beaconSent.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconLoading.show()
        beaconBottomBar.hide()
    }

    private fun showSent() {
        // Called again here, and not only in onCreate, so the sent screen keeps the same close or
        // up control.
        configureNavigation()
        // Collapsing before the layout params are reset leaves the app bar at toolbar height on
        // the sent screen.
        appBarLayout.collapse()
        resetToolbarLayoutParams()
        beaconSent.hideKeyboard()
        beaconSent.show()
        beaconLoading.hide()
        beaconForm.hide()
        beaconMessage.hide()
        beaconBottomBar.hide()
        // The caller started this activity for a result through Launcher.start, so it receives
        // RESULT_OK once a message is sent.
        setResult(Activity.RESULT_OK)
    }

    private fun showFormSnackbar() {
        beaconForm.snack(stringResolver.customFieldsValidationText())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun dispatchSendMessage() {
        // Reads the form at click time, so a retry after a send error resends whatever the fields
        // hold then.
        val fieldValues = beaconForm.formFieldValues()
        viewModel.dispatch(MessageFormAction.SendMessage(fieldValues))
    }

    private fun configureNavigation() {
        // The top-level screen gets a close button; a screen opened from another Beacon screen
        // shows an up arrow.
        if (!navigator.isBackBlocked(this)) {
            showCloseButton()
        } else {
            supportActionBar?.run {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
            }
        }
    }

    private fun showForm() {
        beaconSent.hide()
        beaconLoading.hide()
        beaconMessage.hide()
        beaconForm.show()
        beaconBottomBar.show()
    }

    private fun dispatchFirstFieldValue() {
        // Each dispatchXFieldValue method reads all field values but sends only one of them for
        // validation: email here, then message, name and subject below.
        viewModel.dispatch(MessageFormAction.ValidateEmail(beaconForm.formFieldValues().email))
    }

    private fun dispatchSecondFieldValue() {
        viewModel.dispatch(MessageFormAction.ValidateMessage(beaconForm.formFieldValues().message))
    }

    private fun dispatchThirdFieldValue() {
        viewModel.dispatch(MessageFormAction.ValidateName(beaconForm.formFieldValues().name))
    }

    private fun dispatchFourthFieldValue() {
        viewModel.dispatch(MessageFormAction.ValidateSubject(beaconForm.formFieldValues().subject))
    }

    private fun openAttachment(uri: Uri) {
        openFileFromUri(uri)
    }

    /**
     * A null action shows the error without a retry callback; the when in handleState decides
     * which retry, if any, is passed.
     */
    private fun showError(state: ViewState.Failure, action: (() -> Unit)?) {
        beaconForm.hideKeyboard()
        beaconSent.hide()
        beaconLoading.hide()
        beaconForm.hide()
        beaconBottomBar.hide()
        beaconMessage.setError(state, action)
    }

    private fun renderMissingFields(missingFields: MissingFields) {
        beaconForm.renderMissingFields(missingFields)
    }

    private fun renderContent(content: MessageFormState.Form) {
        showForm()

        // Expanding only on the first render means a bar the user collapsed stays collapsed while
        // they type.
        if (!expandedOnce) {
            expandedOnce = true
            setExpanded(true)
        }

        beaconAgents.renderAgentsOrPlaceholder(content.agents)

        beaconForm.render(
            content,
            itemClick = { openAttachment(it.toUri()) },
            deleteClick = { viewModel.dispatch(AttachmentAction.DeleteAttachment(it)) },
            nameDataChanged = { dispatchThirdFieldValue() },
            subjectDataChanged = { dispatchFourthFieldValue() },
            messageDataChanged = { dispatchSecondFieldValue() },
            emailDataChanged = { dispatchFirstFieldValue() },
            customFieldsDataChanged = { field, newValue -> dispatchCustomField(field, newValue) },
            isVisitor = datastore.isVisitor
        )

        beaconBottomBar.render(
            allowAttachments = content.formOptions.allowAttachments,
            attachmentsReachedMax = content.countAttachments() == 3,
            validForm = beaconForm.areFieldsValid(),
            attachmentClick = { viewModel.dispatch(MessageFormAction.SelectAttachment) },
            sendClick = { dispatchSendMessage() }
        )

        // Runs last so the missing-field marks are applied on top of the freshly rendered form.
        renderMissingFields(content.missingFields)
    }

    private fun showAttachmentError(error: AttachmentError) {
        // An error without a message shows nothing.
        error.message?.let {
            beaconForm.snack(it)
        }
    }

    private fun dispatchCustomField(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        viewModel.dispatch(MessageFormAction.ValidateCustomField(field, value))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 1009 that finished with RESULT_OK and carry a data URI
        // become an AttachmentSelected dispatch.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            val fileUri = data.getDataUri()
            if (fileUri != null) {
                viewModel.dispatch(MessageFormAction.AttachmentSelected(fileUri))
            }
        }

        // Cancel is dispatched after every result, whatever the request code or outcome.
        viewModel.dispatch(MessageFormAction.Cancel)
    }

    private fun showTitle(title: String) {
        collapsingToolbar.title = title
        toolbarHeader.visibility = View.INVISIBLE
        toolbarSubtitle.visibility = View.INVISIBLE
        beaconAgents.visibility = View.INVISIBLE
    }

    private fun setExpanded(expanded: Boolean) {
        if (expanded) {
            // The expanded content and title are shown before expanding, so they are visible as
            // the bar opens.
            toolbarExpandedContent.show()
            expandedTitle.show()
            appBarLayout.expand()
        } else {
            appBarLayout.collapse()
        }
    }

    private fun showTransientMessage(fileName: String) {
        // The form is shown first so the snackbar appears over it and not over a loading or error
        // panel.
        showForm()
        snackbarAnchor.snack(stringResolver.onAttachmentUploadError(fileName))
    }

    private fun setupToolbar(title: String) {
        // The listener fires only on state changes. Expanded and in-between show the header;
        // collapsed replaces it with the title passed in here.
        appBarLayout.addOnOffsetChangedListener(object : AppBarStateListener() {
            override fun onAppBarStateChanged(appBarLayout: AppBarLayout, state: AppBarState) {
                when (state) {
                    AppBarState.EXPANDED, AppBarState.IDLE -> showExpandedHeader()
                    AppBarState.COLLAPSED -> showTitle(title)
                }
            }
        })

        collapsingToolbar.title = title
        // Runs after the title is set, so the support action bar starts from the collapsing
        // toolbar's title.
        setSupportActionBar(toolbar)
    }

    private fun applyTheme() {
        expandedTitle.applyBeaconTextColour(colours)
        toolbarHeader.applyBeaconTextColour(colours)
        toolbarSubtitle.applyBeaconTextColour(colours)
        collapsingToolbar.setCollapsedTitleTextColor(colours.toolbarTextColor)
        collapsingToolbar.setBackgroundColor(colours.primaryColor)
        appBarLayout.setBackgroundColor(colours.primaryColor)
        collapsingToolbar.setContentScrimColor(colours.primaryColor)
        goToPreviousMessagesButton.applyBeaconColor(colours)
        goToPreviousMessagesButton.applyBeaconTextColour(colours)
        beaconSentIcon.applyBeaconColorWhenOnLightBackground(colours)
        window.statusBarColor = colours.statusBarColor
    }

    private fun setupViews() {
        applyTheme()
        bindLabels()

        // Collapses the app bar whenever the keyboard opens, which leaves more room for the form;
        // closing the keyboard does not re-expand it.
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen) {
                    setExpanded(false)
                }
            }
        })

        beaconAgents.setGravity(Gravity.CENTER)

        goToPreviousMessagesButton.setOnClickListener {
            // The screen finishes after starting the conversations list, so back from there skips
            // this finished form.
            BeaconConversationsActivity.start(this@BeaconSendMessageActivity)
            finish()
        }
    }

    /**
     * Kotlin tests the branches in order. showError takes a ViewState.Failure, so SendError and
     * Error are Failures and must stay above the generic Failure branch, or they would lose their
     * retry actions. SendError retries by resending, Error dispatches Reset, and any other Failure
     * gets no action.
     */
    override fun handleState(state: ViewState) {
        when (state) {
            is ViewState.Loading -> showLoading()

            is MessageFormState.Form -> renderContent(state)

            // The send use case answers a created conversation with MessageFormState.Loading.
            is MessageFormState.Loading -> showSent()

            is MessageFormState.SendError -> showError(state, { dispatchSendMessage() })

            is MessageFormState.Error -> showError(state, { viewModel.dispatch(MessageFormAction.Reset) })

            is AttachmentEffect.Idle -> showFormSnackbar()

            is MessageFormState.AttachmentAdded -> showTransientMessage(state.attachmentFileName)

            is ViewState.Failure -> showError(state, null)

            else -> Unit
        }
    }

    override fun bindLabels() {
        title = stringResolver.sendAMessage()
        toolbarHeader.text = stringResolver.howCanWeHelp()
        toolbarSubtitle.text = stringResolver.responseTime()
        expandedTitle.text = stringResolver.sendAMessage()
        goToPreviousMessagesButton.text = stringResolver.previousMessages()
        beaconSentTitle.text = stringResolver.weAreOnItLabel()
        // Joins three resolved strings with single spaces into one sentence that ends with the
        // previous-messages label.
        beaconSentDescription.text = "${stringResolver.messageConfirmationText()} ${stringResolver.viewAndUpdateMessage()} ${stringResolver.previousMessages()}"
    }

    override fun onPause() {
        // Field values are saved before super.onPause, while the form views still hold what the
        // user typed.
        viewModel.dispatch(MessageFormAction.SaveForm(beaconForm.formFieldValues()))
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        // The toolbar is set up before setupViews and configureNavigation, because both rely on
        // the collapsing toolbar and the support action bar.
        setupToolbar(stringResolver.sendAMessage())
        setupViews()
        configureNavigation()

        // The first load is requested only on a fresh start; a recreated activity gets its state
        // from the same view model instead of loading again.
        if (savedInstanceState == null) {
            viewModel.dispatch(MessageFormAction.Retry)
        }
    }

    private fun resetToolbarLayoutParams() {
        val params = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
        // Clearing the scroll flags stops the collapsing toolbar from scrolling with content on
        // the sent screen.
        params.scrollFlags = 0
        val defaultHeight = resources.getDimensionPixelSize(R.dimen.hs_beacon_toolbar_height)
        // Uses the toolbar's current height, or the hs_beacon_toolbar_height dimension when there
        // is no toolbar.
        params.height = toolbar?.height ?: defaultHeight
        collapsingToolbar.layoutParams = params
    }

    override fun handleEvent(event: ViewEvent) {
        when (event) {
            is OpenFileSelector -> openFileSelector()
            is AttachmentErrorEvent -> showAttachmentError(event.error)
        }
    }

    // Reports a change whenever the app bar becomes fully expanded, fully collapsed or sits in between.
    abstract class AppBarStateListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * IDLE means partly scrolled: neither fully open nor fully collapsed.
         */
        enum class AppBarState {
            EXPANDED, COLLAPSED, IDLE
        }

        /**
         * Starts as IDLE, so the first callback comes only when the offset first reaches 0 or the
         * full scroll range.
         */
        private var state = AppBarState.IDLE

        /**
         * Worked example with a scroll range of 300: an offset of 0 gives EXPANDED, -120 gives
         * IDLE and -300 gives COLLAPSED. A repeat of the same state does not call
         * onAppBarStateChanged again.
         */
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            state = when {
                verticalOffset == 0 -> {
                    if (state != AppBarState.EXPANDED) onAppBarStateChanged(appBarLayout, AppBarState.EXPANDED)
                    AppBarState.EXPANDED
                }
                // The offset is negative while collapsing, so its absolute value is compared with
                // the scroll range; the greater-or-equal test also covers overshoot.
                abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
                    if (state != AppBarState.COLLAPSED) onAppBarStateChanged(appBarLayout, AppBarState.COLLAPSED)
                    AppBarState.COLLAPSED
                }
                else -> {
                    if (state != AppBarState.IDLE) onAppBarStateChanged(appBarLayout, AppBarState.IDLE)
                    AppBarState.IDLE
                }
            }
        }

        abstract fun onAppBarStateChanged(appBarLayout: AppBarLayout, state: AppBarState)
    }

    companion object Launcher {

        /**
         * Needs an Activity, not just a Context, because it starts with startActivityForResult
         * using request code 1003; the caller then gets the result set in showSent.
         */
        fun start(context: Activity) {
            val intent = Intent(context, BeaconSendMessageActivity::class.java)
            context.startActivityForResult(intent, 1003)
        }
    }
}
