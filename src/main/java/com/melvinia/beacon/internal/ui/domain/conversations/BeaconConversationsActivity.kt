/*
 * Shows a paged list of past conversations and renders whatever states the view model emits. A
 * load clears the adapter, restarts the endless scroll listener and dispatches PagingState.Idle.
 * Later pages are requested by that listener dispatching PagingState.Page. handleState sends each
 * emitted state to a render method that toggles the email prompt, data view, refresh spinner and
 * floating button. Full-list states replace the adapter contents, while page states append to them
 * and end the listener's loading phase. setupViews must run before any load, because
 * loadConversations uses the lateinit scroll listener it assigns.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melvinia.beacon.analytics.Screen
import com.melvinia.beacon.form.ConversationListState
import com.melvinia.beacon.form.PagingState
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.common.paging.EndlessScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.BeaconEmailPromptView
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.navigation.ContactUsNavigator
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class BeaconConversationsActivity : BaseActivity() {

    companion object {
        /**
         * Starts this screen with request code 1005, so the caller receives the outcome in its own
         * onActivityResult under that code.
         */
        fun startForResult(activity: Activity) {
            val intent = Intent(activity, BeaconConversationsActivity::class.java)
            activity.startActivityForResult(intent, 1005)
        }

        fun start(context: Context) {
            val intent = Intent(context, BeaconConversationsActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of this screen in the task is brought
         * to the top and activities above it are finished, rather than a second copy being
         * stacked.
         */
        fun createIntent(context: Context) = Intent(
            context,
            BeaconConversationsActivity::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
    }

    /**
     * Koin resolves the view model by the qualifier named after Screen.CONVERSATIONS, so this
     * screen gets whichever binding is registered under that name.
     */
    override val viewModel: BeaconViewModel by viewModel(named(Screen.CONVERSATIONS.name))
    private val contactUsNavigator: ContactUsNavigator by inject()

    /**
     * Views are looked up lazily, so none of them may be touched before setContentView runs in
     * onCreate.
     */
    private val dataView: BeaconDataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }
    private val emailPrompt: BeaconEmailPromptView by lazy { findViewById<BeaconEmailPromptView>(R.id.beacon_email_prompt) }
    private val refreshLayout: DelegatedSwipeRefreshLayout by lazy { findViewById<DelegatedSwipeRefreshLayout>(R.id.conversation_refresh_layout) }
    private val recyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }
    private val messageFab: FloatingActionButton by lazy { findViewById<FloatingActionButton>(R.id.get_in_touch) }

    /**
     * A row click opens that conversation; colours and stringResolver come from the base activity.
     */
    private val conversationsAdapter: ConversationsAdapter by lazy {
        ConversationsAdapter(
            itemClick = ::openConversation,
            beaconColours = colours,
            stringResolver = stringResolver
        )
    }

    override fun bindLabels() {
        setTitle(stringResolver.previousMessages())
    }

    /**
     * Assigned in setupViews; loadConversations and onDestroy throw
     * UninitializedPropertyAccessException if they run before that.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener

    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 100 with RESULT_OK triggers a fresh load from the first page; every
        // result is still passed on to super.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            loadConversations()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hs_beacon_activity_conversations)

        setupToolbar()

        setupViews()
        checkConnection()

        emailPrompt.setListener { action ->
            viewModel.dispatch(action)
        }

        // Loads only on first creation; after recreation with saved state, no load is dispatched
        // here.
        if (savedInstanceState == null) {
            loadConversations()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Detaching the listener on destroy stops it from dispatching further page requests for
        // this activity.
        recyclerView.removeOnScrollListener(moreItemsScrollListener)
        super.onDestroy()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private fun checkConnection() {
        if (!networkService.isOnline(this)) {
            showOfflineError()
        }
    }

    /**
     * Clearing the adapter and restarting the listener before dispatching Idle means the first
     * page lands in an empty list with the listener's paging state restarted.
     */
    private fun loadConversations() {
        conversationsAdapter.clear()
        moreItemsScrollListener.restart()
        viewModel.dispatch(PagingState.Idle)
    }

    // This screen does not react to one-off events
    override fun handleEvent(event: ViewEvent) {
    }

    /**
     * Each listed state maps to one render method, and any state not listed here is ignored. The
     * ConversationListState cases are checked before the generic ViewState ones.
     */
    override fun handleState(state: ViewState) {
        when (state) {
            is ConversationListState.Idle -> showInvalidEmail()
            is ConversationListState.Reset -> showMissingEmail()
            is ConversationListState.Loading -> showList()
            is ConversationListState.Conversations -> showConversations(state)
            is ConversationListState.MoreConversations -> showMoreItems(state)
            is ConversationListState.Empty -> showEmpty(state)
            is ViewState.Failure -> showError(state)
            is ViewState.Loading -> showLoading()
            is ViewState.Completed -> showLoadMoreError()
            is ViewState.FatalFailure -> showMoreItemsError()
        }
    }

    private fun showInvalidEmail() {
        emailPrompt.renderInvalidEmail()
    }

    private fun showMissingEmail() {
        emailPrompt.renderMissingEmail()
    }

    private fun showList() {
        emailPrompt.show()
        dataView.hide()
    }

    /**
     * Replaces the whole list: the adapter is cleared before state.convos is added, so a repeat of
     * this state does not duplicate rows. When hasMorePages is false, the listener stops paging,
     * so reaching the end requests nothing more.
     */
    private fun showConversations(state: ConversationListState.Conversations) {
        bindLabels()
        refreshLayout.isRefreshing = false

        emailPrompt.hide()
        dataView.recyclerView.show()

        conversationsAdapter.clear()

        if (!state.hasMorePages) {
            moreItemsScrollListener.stopPaging()
        }

        // The same big spacing dimension, in pixels, is applied to all four sides of the recycler.
        val padding = dataView.recyclerView.resources
            .getDimensionPixelSize(R.dimen.hs_beacon_material_spacing_big)
        dataView.recyclerView.setPadding(padding, padding, padding, padding)

        conversationsAdapter.addItems(state.convos)

        dataView.showList()
        recyclerView.scheduleLayoutAnimation()

        // docsEnabled true hides the floating button; false shows it.
        setEmailPromptVisible(state.docsEnabled)
    }

    private fun showEmpty(state: ConversationListState.Empty) {
        refreshLayout.isRefreshing = false
        dataView.showEmpty(
            stringResolver.noMatchingSearchResults(),
            stringResolver.getNoPreviousMessagesFound()
        )
        setEmailPromptVisible(state.docsEnabled)
    }

    private fun showLoading() {
        // While a pull-to-refresh spinner is active, the data view's own loading indicator is not
        // shown as well.
        if (!refreshLayout.isRefreshing) {
            dataView.showLoading()
        }
        emailPrompt.hide()
    }

    /**
     * Reached for ViewState.Completed and shows the adapter's loading-more row.
     */
    private fun showLoadMoreError() {
        conversationsAdapter.showLoadingMore()
    }

    /**
     * Appends a page rather than replacing the list. The loading-more row is removed and
     * finishLoading ends the listener's loading phase before the stop check and the new rows.
     */
    private fun showMoreItems(state: ConversationListState.MoreConversations) {
        conversationsAdapter.hideLoadingMore()
        moreItemsScrollListener.finishLoading()
        if (!state.hasMorePages) {
            moreItemsScrollListener.stopPaging()
        }
        conversationsAdapter.addItems(state.convos)
    }

    /**
     * A failed page keeps the rows already shown and reports the error in a snackbar. It calls
     * finishLoading just as the success path does.
     */
    private fun showMoreItemsError() {
        conversationsAdapter.hideLoadingMore()
        moreItemsScrollListener.finishLoading()
        recyclerView.snack(getString(R.string.hs_beacon_error_loading_more))
    }

    /**
     * The retry action handed to the data view runs loadConversations, so a retry starts again
     * from the first page.
     */
    private fun showError(state: ViewState.Failure) {
        refreshLayout.isRefreshing = false
        emailPrompt.hideKeyboard()
        emailPrompt.hide()
        dataView.showError(state) {
            loadConversations()
        }
        messageFab.hide()
    }

    private fun setEmailPromptVisible(visible: Boolean) {
        if (visible) messageFab.hide() else messageFab.show()
    }

    private fun setupViews() {
        refreshLayout.apply {
            setOnRefreshListener { loadConversations() }
            setViewDelegate(object : ViewDelegate {
                // Pull-to-refresh is allowed only when dataView.canScroll() returns false.
                override fun isReadyForPull(): Boolean = !dataView.canScroll()
            })
            setColorSchemeColors(colours.primaryColor)
        }

        dataView.bindAdapter(conversationsAdapter)

        // The cast throws ClassCastException if the recycler's layout manager is null or anything
        // other than a LinearLayoutManager.
        moreItemsScrollListener = object : EndlessScrollListener(
            recyclerView.layoutManager as LinearLayoutManager
        ) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The listener chooses the page number; this only forwards it to the view model as
                // PagingState.Page.
                viewModel.dispatch(PagingState.Page(page))
            }
        }

        recyclerView.addOnScrollListener(moreItemsScrollListener)

        // The floating button opens the contact chooser through the injected navigator, passing
        // false as its second argument.
        messageFab.setOnClickListener {
            contactUsNavigator.openChooser(this@BeaconConversationsActivity, false)
        }
        messageFab.applyBeaconColor(colours)
    }

    private fun openConversation(preview: BeaconConversationPreview) {
        BeaconConversationActivity.start(this, preview)
    }
}
