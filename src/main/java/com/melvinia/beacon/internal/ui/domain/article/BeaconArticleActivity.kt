/*
 * Shows help articles as a stack of cards, driven by states from a view model resolved for the
 * article screen. Intents carry only an article id; onCreate sets up the adapter and, on a fresh
 * start, dispatches OpenArticle. handleState then turns loading, article, link, error and empty
 * states into view changes. Card removals, link clicks and article change requests from the
 * adapter go back to the view model as actions. On a load error the screen closes if no card is
 * shown and otherwise shows a snackbar; an unavailable article shows a message and closes after a
 * delay.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.ViewGroup
import com.melvinia.beacon.analytics.Screen
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.form.ArticleAction
import com.melvinia.beacon.form.ArticleState
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.common.LinkLauncher
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.common.widget.stack.CardStackView
import com.melvinia.beacon.internal.ui.extensions.finishWithResult
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.isMoreThanOne
import com.melvinia.beacon.internal.ui.extensions.isZero
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconArticleActivity :
  BaseActivity() {

  companion object {

    private var articleIdExtra = "com.melvinia.beacon.ARTICLE_ID"

    /**
     * Both overloads store only the id, under the key that onCreate reads back.
     */
    fun createIntent(
      context: Context,
      article: BeaconArticleSearch
    ): Intent {
      val intent = Intent(context, BeaconArticleActivity::class.java)
      intent.putExtra(articleIdExtra, article.id)
      return intent
    }

    fun createIntent(
      context: Context,
      article: BeaconSuggestionArticle
    ): Intent {
      val intent = Intent(context, BeaconArticleActivity::class.java)
      intent.putExtra(articleIdExtra, article.id)
      return intent
    }
  }

  /**
   * The Koin qualifier picks the view model bound under the article screen's name.
   */
  override val viewModel: BeaconViewModel by viewModel(named(Screen.ARTICLE.name))
  private val externalLinkHandler: LinkLauncher by inject()

  /**
   * Lazy, so the view lookup runs on first use in setupAdapter, after setContentView has inflated
   * the layout.
   */
  private val articleStack: CardStackView by lazy { findViewById<CardStackView>(R.id.article_card_stack_view) }
  private val loading: BeaconLoadingView by lazy { findViewById<BeaconLoadingView>(R.id.article_loading_view) }

  private lateinit var articleAdapter: ArticleAdapter

  override fun bindLabels() {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.hs_beacon_activity_article)
    setupAdapter()

    // Only a fresh start requests the article; after recreation no OpenArticle is dispatched.
    if (savedInstanceState == null) {
      val articleId = intent.getStringExtra(articleIdExtra)
      loadArticle(articleId)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.hs_beacon_quit, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun handleEvent(event: ViewEvent) {
    // This screen reacts to states only
  }

  /**
   * States that match no branch, and all events, are ignored.
   */
  override fun handleState(state: ViewState) {
    when {
      state is ViewState.Loading -> showLoading()
      state is ArticleState.Article -> showArticles(state.articles)
      state is ArticleState.ExternalLink -> externalLinkHandler.openLink(state.url)
      state is ArticleState.ErrorState -> onArticleLoadError()
      state is ArticleState.EmptyArticleState -> onArticleUnavailable()
    }
  }

  fun loadArticle(articleId: String) {
    viewModel.dispatch(ArticleAction.OpenArticle(articleId))
  }

  private fun showLoading() {
    loading.show()
  }

  private fun setupAdapter() {
    // Removing a card dispatches EmptyArticleAction and removes the card at the given index. The
    // screen closes without animation once no card is left.
    articleAdapter = ArticleAdapter(
      context = this,
      onArticleCardRemovedListener = { size ->
        viewModel.dispatch(ArticleAction.EmptyArticleAction)
        articleAdapter.removeArticleAt(size)

        if (articleAdapter.isEmpty) finishWithoutAnimation()
      },
      onArticleClickedListener = { url -> dispatchArticleOpen(url) },
      onArticleChangeRequestedListener = { id -> loadArticle(id) }
    )

    articleStack.setAdapter(articleAdapter)
  }

  // Stacks every article but the last one, newest first; the last one becomes the current card
  private fun addArticlesToAdapter(articles: List<BeaconArticle>) {
    // Example: [A, B, C] gives subList(0, 2) = [A, B], reversed to [B, A]; C is shown later
    // through setCurrentArticle.
    val plusArticles = articles
      .subList(0, articles.lastIndex)
      .reversed()
    articleAdapter.addAll(plusArticles)
  }

  private fun dispatchArticleOpen(url: String) {
    // The link action carries the linked article ids of the card currently on top.
    val linkedArticles = articleAdapter.currentArticle.linkedArticleIds
    viewModel.dispatch(ArticleAction.OpenArticleLink(url, linkedArticles))
  }

  private fun showArticles(articles: List<BeaconArticle>) {
    // Earlier articles are stacked only on the first display with two or more articles. Later
    // states only replace the top card, and a single article is shown as the top card with nothing
    // stacked.
    if (articleAdapter.count.isZero && articles.size.isMoreThanOne) {
      addArticlesToAdapter(articles)
    }

    loading.hide()
    articleStack.show()
    // The last article in the list is the one shown on top.
    articleAdapter.setCurrentArticle(articles.last())
  }

  private fun onArticleLoadError() {
    loading.hide()
    // With no card to fall back on, the screen closes with a result. Otherwise the cards stay and
    // a snackbar appears on the stack.
    if (articleAdapter.isEmpty) {
      finishWithResult(2002)
    } else {
      articleStack.snack(stringResolver.articleSearchErrorText())
    }
  }

  private fun onArticleUnavailable() {
    loading.hide()
    // The message is attached to the window's content root, not to the card stack.
    val root = window.decorView.findViewById<ViewGroup>(android.R.id.content)
    root.snack(stringResolver.getArticleNotFoundError())
    // The delay of 2000 ms gives the message time to show before the screen closes.
    Handler().postDelayed({
      finishWithResult(2002)
    }, 2000)
  }

  override fun finishWithoutAnimation() {
    finish()
    // Zero animations after finish suppress the exit transition.
    overridePendingTransition(0, 0)
  }
}
