/*
 * Shows a screen of suggested help articles and links, with a search field and footer actions for
 * previous messages and getting in touch. On every start it either finishes at once when a chat is
 * active or dispatches an empty link action to the view model. The view model's states come back
 * through handleState, which switches between loading, error, content, opening an external link,
 * or handing off to the contact chooser when there are no suggestions. Each suggestion becomes its
 * own inflated row: link rows go back through the view model, while article rows start the article
 * screen for a result. Views are found lazily, so they must only be read after setContentView in
 * onCreate.
 */
package com.melvinia.beacon.internal.ui.domain.suggestions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.melvinia.beacon.analytics.Screen
import com.melvinia.beacon.navigation.ContactUsNavigator
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.form.LinkAction
import com.melvinia.beacon.form.SuggestionsState
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.common.LinkLauncher
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.search.BeaconSearchActivity
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class BeaconSuggestionsActivity : BaseActivity() {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, BeaconSuggestionsActivity::class.java))
        }
    }

    /**
     * The view model is resolved from Koin with a qualifier named after Screen.SUGGESTIONS, so
     * this screen gets the instance bound under that name.
     */
    override val viewModel by lazy {
        getViewModel<BeaconViewModel>(named(Screen.SUGGESTIONS.name))
    }

    /**
     * Both the navigator and the link launcher come from the Koin root scope on first use and are
     * then cached for the activity's lifetime.
     */
    private val contactUsNavigator: ContactUsNavigator by lazy {
        getKoin().rootScope.get<ContactUsNavigator>()
    }

    private val externalLinkHandler by lazy {
        getKoin().rootScope.get<LinkLauncher>()
    }

    /**
     * Each lazy view lookup caches its first result, so none of these may be read before
     * setContentView runs in onCreate.
     */
    private val searchView: EditText by lazy {
        findViewById<EditText>(R.id.search_view)
    }

    private val suggestionHeaderLabel: TextView by lazy {
        findViewById<TextView>(R.id.suggestion_header_label)
    }

    private val getInTouchView: TextView by lazy {
        findViewById<TextView>(R.id.suggestion_get_in_touch)
    }

    private val previousMessagesView: TextView by lazy {
        findViewById<TextView>(R.id.suggestion_previous_messages)
    }

    private val messageView by lazy {
        findViewById<BeaconMessageView>(R.id.beacon_suggestions_message_view)
    }

    private val loadingView by lazy {
        findViewById<BeaconLoadingView>(R.id.beacon_suggestions_loading_view)
    }

    private val contentView by lazy {
        findViewById<ScrollView>(R.id.beacon_suggestions_content_container)
    }

    private val suggestionsListHeader by lazy {
        findViewById<TextView>(R.id.suggestion_header_label)
    }

    private val suggestionsListContainer by lazy {
        findViewById<LinearLayout>(R.id.beacon_suggestions_container)
    }

    private val footerContainerView by lazy {
        findViewById<LinearLayout>(R.id.suggestion_footer_container)
    }

    /**
     * The layout must be set before setupToolbar and setUpListeners, because both of them touch
     * views from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_suggestions)
        setupToolbar()
        setUpListeners()
    }

    override fun handleEvent(event: ViewEvent) {
    }

    /**
     * An EmptySuggestionsState does not render anything here. It opens the contact chooser and
     * closes this screen.
     */
    override fun handleState(state: ViewState) {
        when (state) {
            is SuggestionsState.Suggestions -> showContent(state)
            is SuggestionsState.ExternalLink -> externalLinkHandler.openLink(state.url)
            is SuggestionsState.EmptySuggestionsState -> closeWithResult()
            is ViewState.Loading -> showLoading()
            is ViewState.Failure -> showError(state)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Because this runs on every start, suggestions are loaded again each time the screen becomes
     * visible, including on return from an article.
     */
    override fun onStart() {
        super.onStart()
        // If a chat is already active, this screen is closed at once instead of loading
        // suggestions again.
        if (contactUsNavigator.isChatActive()) {
            finish()
        } else {
            dispatchLoadEvent()
        }
    }

    /**
     * Any other pair of request code and result code is passed on to the base class unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1004 is the request code used when an article is opened from a suggestion
        if (requestCode == 1004 && resultCode == 2002) {
            showSnackError()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setUpListeners() {
        searchView.setOnEditorActionListener { _, actionId, event ->
            when (actionId) {
                // IME_NULL is also delivered for keys other than Enter, so it only triggers a
                // search when the key is Enter. Returning true consumes the action, and false
                // leaves it to default handling.
                EditorInfo.IME_NULL, EditorInfo.IME_ACTION_SEARCH -> if (actionId == EditorInfo.IME_NULL && event.keyCode != KeyEvent.KEYCODE_ENTER) false else {
                    performSearch()
                    searchView.hideKeyboard()
                    true
                }
                else -> false
            }
        }

        previousMessagesView.setOnClickListener {
            openConversations()
        }

        getInTouchView.setOnClickListener {
            openContactUs()
        }
    }

    private fun dispatchLoadEvent() {
        viewModel.dispatch(LinkAction.EmptyLinkAction)
    }

    /**
     * Only an empty query is ignored. The text is not trimmed, so a query of spaces still opens
     * the search screen.
     */
    private fun performSearch() {
        val query = searchView.text.toString()
        if (query.isNotEmpty())
            startActivity(BeaconSearchActivity.createIntent(this, query))
    }

    /**
     * This passes true to openChooser, while the footer action passes false. Calling finish
     * afterwards removes this screen from the back stack.
     */
    private fun closeWithResult() {
        contactUsNavigator.openChooser(this, true)
        finish()
    }

    private fun openConversations() {
        BeaconConversationsActivity.start(this)
    }

    private fun openContactUs() {
        contactUsNavigator.openChooser(this, false)
    }

    private fun showLoading() {
        loadingView.show()
        messageView.hide()
        contentView.hide()
    }

    private fun showSnackError() {
        searchView.snack(stringResolver.articleSearchErrorText())
    }

    /**
     * The retry callback dispatches the same load action as onStart, so a retry goes through the
     * normal Loading state path.
     */
    private fun showError(failure: ViewState.Failure) {
        messageView.setError(failure) {
            dispatchLoadEvent() // Reload suggestions after failure
        }
        contentView.hide()
        loadingView.hide()
    }

    /**
     * Labels, rows and footer are bound before the content is swapped in, so the screen never
     * shows a half-filled layout.
     */
    private fun showContent(state: SuggestionsState.Suggestions) {
        bindLabels()
        showSuggestions(state.suggestions)
        updateVisibility(state)
        contentView.show()
        messageView.hide()
        loadingView.hide()
    }

    /**
     * Old rows are removed before new ones are added, so a repeated Suggestions state replaces the
     * list instead of appending to it. An empty list only hides the list and leaves its previous
     * children in place.
     */
    private fun showSuggestions(suggestions: List<BeaconArticleSuggestion>) {
        if (suggestions.isNotEmpty()) {
            suggestionsListHeader.show()
            suggestionsListContainer.removeAllViews()
            for (suggestion in suggestions) {
                addSuggestionView(suggestion, suggestionsListContainer)
            }
            suggestionsListContainer.show()
        } else {
            suggestionsListHeader.hide()
            suggestionsListContainer.hide()
        }
    }

    /**
     * When neither flag is set, the method returns early and leaves the two rows as they were. For
     * example, previousMessages=true and showGetInTouch=false shows the footer with only the
     * previous-messages row.
     */
    private fun updateVisibility(state: SuggestionsState.Suggestions) {
        if (state.previousMessages || state.showGetInTouch) {
            footerContainerView.show()
        } else {
            footerContainerView.hide()
            return
        }

        if (state.previousMessages) {
            previousMessagesView.show()
        } else {
            previousMessagesView.hide()
        }

        if (state.showGetInTouch) {
            getInTouchView.show()
        } else {
            getInTouchView.hide()
        }
    }

    private fun addSuggestionView(suggestion: BeaconArticleSuggestion, container: ViewGroup) {
        val layoutInflater = LayoutInflater.from(container.context)
        // The row is inflated with attachToRoot false, so it takes its layout params from the
        // container but is added explicitly at the end of this method.
        val view = layoutInflater.inflate(R.layout.hs_beacon_view_suggestion_item, container, false)
        val label = view.findViewById<TextView>(R.id.suggestion_item_label)
        val icon = view.findViewById<AppCompatImageView>(R.id.suggestion_item_icon)

        // A link row shows the suggestion's text with a link icon. Every other row shows its name
        // with a document icon.
        val drawableId = when (suggestion.isLink) {
            true -> {
                label.text = suggestion.suggestion.text
                R.drawable.hs_beacon_ic_suggestion_link
            }
            else -> {
                label.text = suggestion.suggestion.name
                R.drawable.hs_beacon_ic_suggestion_doc
            }
        }
        icon.setImageResource(drawableId)
        view.setOnClickListener { openSuggestion(suggestion) }
        container.addView(view)
    }

    /**
     * Link suggestions are sent to the view model as an action. When it emits an ExternalLink
     * state, handleState opens that URL.
     */
    private fun openSuggestion(suggestion: BeaconArticleSuggestion) {
        val suggestionModel = suggestion.suggestion

        if (suggestion.isLink) {
            viewModel.dispatch(LinkAction.OpenArticleLink(suggestionModel.url))
        } else {
            startActivityForResult(
                BeaconArticleActivity.createIntent(baseContext, suggestionModel),
                1004
            )
            // Both animations are set to 0, so the article screen opens without a transition
            // animation.
            overridePendingTransition(0, 0)
        }
    }

    /**
     * This runs every time content arrives, so all labels are re-read from stringResolver on each
     * Suggestions state.
     */
    override fun bindLabels() {
        title = stringResolver.homeTitle()
        searchView.hint = stringResolver.search()
        suggestionHeaderLabel.text = stringResolver.suggestedForYou()
        getInTouchView.text = stringResolver.getInTouch()
        previousMessagesView.text = stringResolver.previousMessages()
    }
}
