/*
 * Screen that lets the user choose between live chat and sending a message, driven by a view model
 * bound under the chooser qualifier. On a fresh start it dispatches a ready effect, and the
 * resulting states either show a loading view, reveal the choice, or skip straight to the message
 * screen when chat is unavailable or loading fails. Leaving by a choice or by tapping outside
 * finishes it unless the launch intent marked it as the root chooser.
 */
package com.melvinia.beacon.internal.chat.domain.chooser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.chat.state.ChatEffect
import com.melvinia.beacon.chat.state.ChatLoadEffect
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.chat.inject.modules.CHOOSER_SCREEN
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class ChooserActivity : BaseActivity() {

    /**
     * The named qualifier selects which BeaconViewModel definition Koin supplies for this screen.
     */
    override val viewModel: BeaconViewModel by viewModel<BeaconViewModel>(named(CHOOSER_SCREEN))

    /**
     * Views are looked up lazily because findViewById only finds them after setContentView has run
     * in onCreate.
     */
    private val loading: BeaconLoadingView by lazy {
        findViewById<BeaconLoadingView>(R.id.hs_beacon_chooser_loading)
    }
    private val chooseMessage by lazy { findViewById<View>(R.id.beacon_choose_message) }
    private val chooseChat by lazy { findViewById<View>(R.id.beacon_choose_chat) }
    private val chooserContainer by lazy { findViewById<View>(R.id.hs_beacon_chooser_container) }
    private val chooseMessageImage by lazy { findViewById<ImageView>(R.id.beacon_choose_message_image) }
    private val chooseChatImage by lazy { findViewById<ImageView>(R.id.beacon_choose_chat_image) }
    private val chooseChatTitle by lazy { findViewById<TextView>(R.id.beacon_choose_chat_title) }
    private val chooseChatDescription by lazy { findViewById<TextView>(R.id.beacon_choose_chat_description) }
    private val chooseMessageTitle by lazy { findViewById<TextView>(R.id.beacon_choose_message_title) }
    private val chooseMessageDescription by lazy { findViewById<TextView>(R.id.beacon_choose_message_description) }
    private val touchOutsideContainer: View by lazy { findViewById<View>(R.id.touch_outside) }

    /**
     * Each image reuses its button's label as content description, so screen readers announce the
     * same text as the title.
     */
    override fun bindLabels() {
        with(chooseChatTitle) { text = stringResolver.chatButtonLabel() }
        with(chooseChatDescription) { text = stringResolver.chatButtonDescription() }
        with(chooseChatImage) { contentDescription = stringResolver.chatButtonLabel() }

        with(chooseMessageTitle) { text = stringResolver.messageButton() }
        with(chooseMessageDescription) { text = stringResolver.responseTime() }
        with(chooseMessageImage) { contentDescription = stringResolver.messageButton() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chooser)
        setupListeners()

        // Dispatch Ready only on a fresh start, so a recreated activity, for example after
        // rotation, does not send it a second time.
        if (savedInstanceState == null) {
            viewModel.dispatch(ChatEffect.Ready)
        }
    }

    private fun setupListeners() {
        chooseChat.setOnClickListener { openChat() }
        chooseMessage.setOnClickListener { onMessageChosen() }
        with(chooseChatImage) { applyBeaconColor(colours) }
        with(chooseMessageImage) { applyBeaconColor(colours) }
        bindLabels()
        touchOutsideContainer.setOnClickListener { finishIfNotRoot() }
    }

    override fun handleEvent(event: ViewEvent) = Unit

    override fun handleState(state: ViewState) {
        // Unavailable and Failure both fall back to the message screen instead of showing the
        // choice.
        when (state) {
            is ViewState.Loading -> {
                showLoading()
            }
            is ChatLoadEffect.Available -> {
                showChooser()
            }
            is ChatLoadEffect.Unavailable,
            is ViewState.Failure -> onMessageChosen()
        }
    }

    /**
     * Loading view and chooser container are toggled together so only one of them is visible.
     */
    private fun showLoading() {
        loading.show()
        chooserContainer.hide()
    }

    private fun showChooser() {
        loading.hide()
        chooserContainer.show()
    }

    private fun openChat() {
        ChatActivity.start(this)
        finishIfNotRoot()
    }

    private fun openSendMessage() {
        BeaconSendMessageActivity.Launcher.start(this)
    }

    /**
     * Serves both the message button and the fallback when chat cannot be offered.
     */
    private fun onMessageChosen() {
        openSendMessage()
        finishIfNotRoot()
    }

    /**
     * Defaults to false, so an intent without the extra is treated as non-root and gets finished.
     */
    private fun isRootChooser(): Boolean = this.intent
        .getBooleanExtra(CHOOSER_ACTIVITY_IS_ROOT_KEY, false)

    /**
     * A root chooser stays in the back stack under the screen it opened, so going back returns to
     * it.
     */
    private fun finishIfNotRoot() {
        if (!isRootChooser()) finish()
    }

    companion object {
        private const val CHOOSER_ACTIVITY_IS_ROOT_KEY = "com.melvinia.beacon.uiCHOOSER_ACTIVITY_IS_ROOT_KEY"

        /**
         * isRoot travels in the intent and is read back by isRootChooser; FLAG_ACTIVITY_CLEAR_TOP
         * clears activities above an existing ChooserActivity in the task instead of stacking
         * another copy.
         */
        fun start(context: Activity, isRoot: Boolean) {
            val intent = Intent(context, ChooserActivity::class.java)
            intent.putExtra(CHOOSER_ACTIVITY_IS_ROOT_KEY, isRoot)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
            // Passing zero for both animations makes the chooser appear without a transition.
            context.overridePendingTransition(0, 0)
        }
    }
}
