/*
 * Shows a loading screen while the Beacon configuration is fetched, then forwards the user to the
 * help screen the result selects and closes itself. Callers launch it through the companion
 * starters, which put an optional signature and an optional screen selector into the intent. On a
 * fresh creation the activity reads these extras, builds a GetBeacon or GetSecureBeacon action and
 * dispatches it to the view model resolved under the CONFIG qualifier. Results come back through
 * handleState: a failure shows a retryable error, the Initial action shows a configuration error,
 * and every other HelpAction opens its target and finishes this activity without animation.
 */
package com.melvinia.beacon.internal.ui.domain.config

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import com.melvinia.beacon.analytics.Screen
import com.melvinia.beacon.navigation.ContactUsNavigator
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.form.BeaconAction
import com.melvinia.beacon.form.HelpAction
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.ui.domain.suggestions.BeaconSuggestionsActivity
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class BeaconConfigActivity : BaseActivity() {

    /**
     * Resolved through Koin under the CONFIG screen name, and only on first access through the
     * viewModel getter.
     */
    private val viewModelLazy: Lazy<BeaconViewModel> = lazy {
        getViewModel<BeaconViewModel>(named(Screen.CONFIG.name))
    }

    private val contactUsNavigatorLazy: Lazy<ContactUsNavigator> = lazy {
        getKoin().rootScope.get<ContactUsNavigator>()
    }

    /**
     * The view lookups are deferred, so they must not be touched before setContentView in onCreate
     * has run. loadConfig and the error handlers are only reached after that.
     */
    private val errorViewLazy: Lazy<BeaconMessageView> = lazy {
        findViewById<BeaconMessageView>(R.id.beacon_config_error_view)
    }

    private val loadingViewLazy: Lazy<BeaconLoadingView> = lazy {
        findViewById<BeaconLoadingView>(R.id.beacon_config_loading_view)
    }

    private val contactUsNavigator: ContactUsNavigator by contactUsNavigatorLazy
    private val errorView by errorViewLazy
    private val loadingView by loadingViewLazy

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BeaconConfigActivity::class.java))
        }

        /**
         * The selector goes in as a Serializable extra and is read back with getSerializableExtra
         * in getScreenSelector.
         */
        fun startWithScreen(context: Context, screen: BeaconScreenSelector) {
            val intent = Intent(context, BeaconConfigActivity::class.java).apply {
                putExtra(BeaconActivity.BEACON_SCREEN_KEY, screen)
            }
            context.startActivity(intent)
        }

        fun startWithSignature(context: Context, signature: String) {
            val intent = Intent(context, BeaconConfigActivity::class.java).apply {
                putExtra(BeaconActivity.KEY_SIGNATURE, signature)
            }
            context.startActivity(intent)
        }

        /**
         * With both extras, loadConfig takes the signature path and still passes the selector,
         * producing GetSecureBeacon(signature, screen).
         */
        fun startWithSignatureAndScreen(
            context: Context,
            signature: String,
            screen: BeaconScreenSelector
        ) {
            val intent = Intent(context, BeaconConfigActivity::class.java).apply {
                putExtra(BeaconActivity.KEY_SIGNATURE, signature)
                putExtra(BeaconActivity.BEACON_SCREEN_KEY, screen)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Each open helper starts the target and then finishes this activity without animation, so the
     * config screen is not left on the back stack behind the destination.
     */
    private fun openContactUs() {
        contactUsNavigator.openChat(this)
        finishWithoutAnimation()
    }

    private fun openConversations() {
        BeaconConversationsActivity.start(this)
        finishWithoutAnimation()
    }

    private fun openMessages() {
        contactUsNavigator.openSendMessage(this)
        finishWithoutAnimation()
    }

    private fun openContactUsWithHistory() {
        contactUsNavigator.openChooser(this, true)
        finishWithoutAnimation()
    }

    /**
     * Only the article id is known here, so the other article fields are passed as empty strings.
     */
    private fun openArticle(articleId: String) {
        startActivity(
            BeaconArticleActivity.createIntent(
                this,
                BeaconSuggestionArticle(articleId, "", "", "")
            )
        )
        finishWithoutAnimation()
    }

    private fun openSearch(searchTerm: String) {
        startActivity(BeaconSearchActivity.createIntent(this, searchTerm))
        finishWithoutAnimation()
    }

    private fun openSuggestions() {
        BeaconSuggestionsActivity.launch(this)
        finishWithoutAnimation()
    }

    override val viewModel get() = viewModelLazy.value

    /**
     * Events are ignored, and all routing is driven by state.
     */
    override fun handleEvent(event: ViewEvent) {

    }

    /**
     * Maps each resolved state to exactly one outcome: either a navigation away or an error shown
     * in place.
     */
    override fun handleState(state: ViewState) {
        when (state) {
            is ViewState.Failure -> showErrorState(state)
            is HelpAction.Article -> openArticle(state.articleId)
            is HelpAction.Search -> openSearch(state.query)
            is HelpAction.ContactChooser -> openContactUsWithHistory()
            is HelpAction.PreviousConversations -> openConversations()
            is HelpAction.Home -> openSuggestions()
            is HelpAction.ContactUs -> openMessages()
            is HelpAction.Initial -> showConfigError()
            is HelpAction.Chat -> openContactUs()
        }
    }

    override fun onViewDetached() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_config)
        setupToolbar()

        // Loading only on first creation keeps a recreated activity, for example after rotation,
        // from dispatching the request a second time.
        if (savedInstanceState == null) {
            loadConfig()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The toolbar stays hidden while loading and only reappears in showConfigError.
     */
    private fun loadConfig() {
        loadingView.show()
        toolbar?.hide()

        // The signature extra decides the action type. For example, startWithSignature(ctx, s)
        // yields GetSecureBeacon(s), while start(ctx) yields GetBeacon().
        val action = if (intent.hasExtra(BeaconActivity.KEY_SIGNATURE)) {
            createSignatureRequest(intent)
        } else {
            createScreenRequest(intent)
        }

        viewModel.dispatch(action)
    }

    private fun showConfigError() {
        loadingView.hide()
        errorView.setCustom(
            titleText = "",
            descriptionText = stringResolver.getConfigError(),
            imageRes = R.drawable.hs_beacon_ic_config_error
        )

        // The same config error text is also used as the toolbar title.
        title = stringResolver.getConfigError()
        toolbar?.show()
    }

    /**
     * Checks the activity's own intent, not an intent passed in by the caller.
     */
    private fun hasScreenSelectorExtra() = intent.hasExtra(BeaconActivity.BEACON_SCREEN_KEY)

    private fun getScreenSelector(intent: Intent): BeaconScreenSelector {
        return if (hasScreenSelectorExtra()) {
            intent.getSerializableExtra(BeaconActivity.BEACON_SCREEN_KEY) as BeaconScreenSelector
        } else {
            BeaconScreenSelector.default()
        }
    }

    private fun showErrorState(failure: ViewState.Failure) {
        loadingView.hide()

        // The retry callback reruns loadConfig, which shows the loading view again and dispatches
        // the same action built from the intent.
        errorView.setError(failure) {
            loadConfig()
        }
    }

    private fun createScreenRequest(intent: Intent) = if (hasScreenSelectorExtra()) {
        BeaconAction.GetBeacon(getScreenSelector(intent))
    } else {
        BeaconAction.GetBeacon()
    }

    private fun createSignatureRequest(intent: Intent): BeaconAction {
        val signature = intent.getStringExtra(BeaconActivity.KEY_SIGNATURE)

        return if (hasScreenSelectorExtra()) {
            BeaconAction.GetSecureBeacon(signature, getScreenSelector(intent))
        } else {
            BeaconAction.GetSecureBeacon(signature)
        }
    }
}
