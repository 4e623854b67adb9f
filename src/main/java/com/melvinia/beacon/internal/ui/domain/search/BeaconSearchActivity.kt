/*
 * Runs an article search screen: a query typed into the search field, or passed in the launch
 * intent, is dispatched to the view model as an initial search. The states that come back through
 * handleState fill the adapter, switch the data view between loading, list, empty and error, and
 * show or hide the contact button. Later pages are requested by an endless scroll listener that
 * dispatches DoSearch with the current query and page number. performSearch restarts that listener
 * and clears the adapter before each new query. The query and loaded items are saved and restored
 * across recreation, and an error result from an opened article shows a snackbar.
 */
package com.melvinia.beacon.internal.ui.domain.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melvinia.beacon.analytics.Screen
import com.melvinia.beacon.navigation.ContactUsNavigator
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.form.ArticleSearchState
import com.melvinia.beacon.form.SearchAction
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.common.paging.EndlessScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.ClearableEditText
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.setTextAndSelect
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconSearchActivity : BaseActivity() {

    companion object Launcher {

        /**
         * The query travels under the SEARCH_TERM extra, which handleSearchIntent reads on resume.
         * FLAG_ACTIVITY_CLEAR_TOP brings an instance already in the task to the front and finishes
         * the activities above it, instead of stacking a second search screen.
         */
        fun createIntent(
            context: Context,
            query: String
        ): Intent {
            return Intent(context, BeaconSearchActivity::class.java).apply {
                putExtra("com.melvinia.beacon.SEARCH_TERM", query)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
    }

    private val dataView: BeaconDataView by lazy {
        findViewById<BeaconDataView>(R.id.beacon_data_view)
    }

    private val searchView: ClearableEditText by lazy {
        findViewById<ClearableEditText>(R.id.search_view)
    }

    private val messageFab: FloatingActionButton by lazy {
        findViewById<FloatingActionButton>(R.id.get_in_touch)
    }

    private val recyclerView: RecyclerView by lazy {
        findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
    }

    override val viewModel: BeaconViewModel by viewModel(
        named(Screen.SEARCH.name)
    )

    private val contactUsNavigator: ContactUsNavigator by inject()

    /**
     * Built during construction, so colours is read from the base class at that point. A tapped
     * result goes to openArticle.
     */
    private val adapter = ArticleSearchAdapter(
        itemClick = {
            openArticle(it)
        },
        beaconColours = colours
    )

    /**
     * Assigned in onCreate. performSearch, showLoadingError, showSearchResults, showMoreArticles
     * and onDestroy all use it, so none of them may run before onCreate.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener

    /**
     * An empty value means no search has run yet. performSearch does nothing while it is empty,
     * and handleSearchIntent applies the intent term only while it is empty, so a typed or
     * restored query is not overwritten on a later resume.
     */
    private var searchQuery = ""

    /**
     * Despite its name, on the Completed state this only adds the adapter's loading-more row. It
     * removes no items.
     */
    private fun clearResults() {
        adapter.showLoadingMore()
    }

    /**
     * Handles FatalFailure by hiding the loading-more row, marking the listener's load finished
     * and showing the loading-more error text.
     */
    private fun showLoadingError() {
        adapter.hideLoadingMore()
        moreItemsScrollListener.finishLoading()
        recyclerView.snack(stringResolver.onLoadingMoreError())
    }

    private fun showArticleError() {
        searchView.snack(stringResolver.articleSearchErrorText())
    }

    /**
     * Restarting the scroll listener and clearing the adapter happen before the dispatch, so the
     * new query's first page lands in an empty list and paging begins again for that query.
     */
    private fun performSearch() {
        if (searchQuery.isNotEmpty()) {
            searchView.setTextAndSelect(searchQuery)
            moreItemsScrollListener.restart()
            adapter.clear()
            viewModel.dispatch(
                SearchAction.DoInitialSearch(searchQuery)
            )
        }
    }

    private fun openArticle(search: BeaconArticleSearch) {
        // Request code 1004 is matched in onActivityResult to tell when an opened article reports
        // failure.
        val intent = BeaconArticleActivity.createIntent(baseContext, search)
        startActivityForResult(
            intent,
            1004
        )
    }

    /**
     * Replaces the whole list. It is called only with items restored from saved state.
     */
    private fun showResults(list: List<BeaconArticleSearch>) {
        adapter.clear()
        adapter.addItems(list)
    }

    private fun setFabVisible(visible: Boolean) {
        if (visible) messageFab.show() else messageFab.hide()
    }

    /**
     * When messaging is enabled, the get-in-touch text is added after the broader-term text and
     * the contact button is shown. Otherwise only the broader-term text and spacing remain, and
     * the button is hidden.
     */
    private fun showEmptyState(messagingEnabled: Boolean) {
        val contactUsMessage = if (messagingEnabled) {
            " ${stringResolver.tryBroaderTerm()} ${stringResolver.getInTouch()}"
        } else {
            ""
        }

        val message = "${stringResolver.tryBroaderTerm()} $contactUsMessage"

        dataView.showEmpty(stringResolver.noMatchingSearchResults(), message)

        setFabVisible(messagingEnabled)
    }

    private fun handleSearchIntent(intent: Intent) {
        if (searchQuery.isEmpty()) {
            val initialSearchTerm =
                intent.getStringExtra("com.melvinia.beacon.SEARCH_TERM")

            if (!initialSearchTerm.isNullOrEmpty()) {
                searchView.setTextAndSelect(initialSearchTerm)
                searchQuery = initialSearchTerm
                performSearch()
            }
        }
    }

    /**
     * The retry action reruns performSearch with whatever query is current at that moment.
     */
    private fun handleError(state: ViewState.Failure) {
        dataView.showError(state) { performSearch() }
        messageFab.hide()
    }

    /**
     * The first page arrives after performSearch cleared the adapter, so addItems fills an empty
     * list. When hasMorePages is false, the listener is told to stop paging.
     */
    private fun showSearchResults(state: ArticleSearchState.Articles) {
        bindLabels()

        if (!state.hasMorePages) {
            moreItemsScrollListener.stopPaging()
        }

        adapter.addItems(state.articles)
        recyclerView.scheduleLayoutAnimation()
        dataView.showList()
        setFabVisible(state.messagingEnabled)
    }

    /**
     * A later page is appended after the items already shown. The loading row is hidden and the
     * load is marked finished first.
     */
    private fun showMoreArticles(state: ArticleSearchState.MoreArticles) {
        adapter.hideLoadingMore()
        moreItemsScrollListener.finishLoading()

        if (!state.hasMorePages) {
            moreItemsScrollListener.stopPaging()
        }

        adapter.addItems(state.articles)
    }

    private fun setupFab() {
        messageFab.setOnClickListener {
            contactUsNavigator.openChooser(this, false)
        }

        messageFab.applyBeaconColor(colours)
    }

    private fun setupSearchView() {
        // Search on the keyboard's search action or on a hardware enter key. A hardware key comes
        // as key-down and key-up: only the key-down searches, and the key-up is consumed.
        searchView.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, event ->
            when (actionId) {
                // The `||` short-circuits, so handleSearchEvent runs only when the event is not a
                // key-up. A null event, as from the soft keyboard, counts as not key-up and
                // searches.
                EditorInfo.IME_ACTION_SEARCH -> event?.action == KeyEvent.ACTION_UP || handleSearchEvent()
                EditorInfo.IME_NULL -> if (event.keyCode == KeyEvent.KEYCODE_ENTER) event.action == KeyEvent.ACTION_UP || handleSearchEvent() else false
                else -> false
            }
        })
    }

    /**
     * Returning true marks the editor action as handled. The keyboard is hidden even when the
     * query is blank and performSearch then does nothing.
     */
    private fun handleSearchEvent(): Boolean {
        searchQuery = searchView.text.toString()
        searchView.hideKeyboard()
        performSearch()
        return true
    }

    /**
     * View events are ignored on this screen.
     */
    override fun handleEvent(event: ViewEvent) = Unit

    /**
     * The when is a statement, so a state matching no branch is ignored. Search-specific states
     * are listed before the generic ViewState ones.
     */
    override fun handleState(state: ViewState) {
        when (state) {
            is ArticleSearchState.Articles -> showSearchResults(state)
            is ArticleSearchState.MoreArticles -> showMoreArticles(state)
            is ArticleSearchState.NoArticlesFound -> showEmptyState(state.messagingEnabled)
            is ViewState.Completed -> clearResults()
            is ViewState.FatalFailure -> showLoadingError()
            is ViewState.Loading -> dataView.showLoading()
            is ViewState.Failure -> handleError(state)
        }
    }

    override fun bindLabels() {
        title = stringResolver.search()
        searchView.hint = stringResolver.search()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1004: article opened from the results, 2002: the article failed to load
        if (requestCode == 1004 &&
            resultCode == 2002
        ) {
            showArticleError()
        } else {
            // Any other request or result code goes to the base class unchanged.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_search)

        setupToolbar()
        setupSearchView()
        setupFab()

        dataView.bindAdapter(adapter)

        // Assumes the layout gives the RecyclerView a LinearLayoutManager. Any other manager makes
        // this cast throw.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        // The listener supplies the page number, and searchQuery is read at call time, so each
        // page request always carries the latest query.
        moreItemsScrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) =
                viewModel.dispatch(SearchAction.DoSearch(searchQuery, page))
        }

        recyclerView.addOnScrollListener(moreItemsScrollListener)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The scroll listener is detached before super.onDestroy, so it no longer holds this activity
     * through the view.
     */
    override fun onDestroy() {
        recyclerView.removeOnScrollListener(moreItemsScrollListener)
        super.onDestroy()
    }

    /**
     * The query is restored before onResume runs. This keeps handleSearchIntent from re-running
     * the intent's search over restored results, and lets later page loads continue with the same
     * query.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        val articleSearch = savedInstanceState.getParcelableArrayList<BeaconArticleSearch>(
            "com.melvinia.beacon.SAVE_ARTICLES_LIST"
        )

        val stringQuery =
            savedInstanceState.getString("com.melvinia.beacon.SAVE_STRING_QUERY")

        searchQuery = stringQuery ?: ""

        articleSearch?.let {
            showResults(it)
        }
    }

    /**
     * Called on every resume. The guard in handleSearchIntent makes the intent term apply only
     * while no query is set.
     */
    override fun onResume() {
        super.onResume()
        val intent = intent
        handleSearchIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // putParcelableArrayList needs an ArrayList. The cast throws if the adapter exposes any
        // other List type.
        val arrayList = adapter.items as ArrayList<BeaconArticleSearch>

        outState.putParcelableArrayList("com.melvinia.beacon.SAVE_ARTICLES_LIST", arrayList)
        outState.putString("com.melvinia.beacon.SAVE_STRING_QUERY", searchQuery)

        super.onSaveInstanceState(outState)
    }
}
