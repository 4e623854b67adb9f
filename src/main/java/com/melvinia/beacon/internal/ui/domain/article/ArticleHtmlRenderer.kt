/*
 * Wraps an article's HTML body in a fixed page that links a bundled stylesheet. Before wrapping,
 * it rewrites protocol-relative image sources to https and turns in-page anchors into links on the
 * article's URL. buildHtml applies the two rewrites in order, then joins prefix, body and suffix,
 * and keeps no state between calls.
 */
package com.melvinia.beacon.internal.ui.domain.article

import com.melvinia.beacon.internal.core.model.BeaconArticle

internal class ArticleHtmlRenderer {

    /**
     * A getter, so the prefix string is rebuilt on each access, unlike the stored suffix.
     */
    private val htmlPrefix get() = """<!doctype html>
            <html>
            <head>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0'>
            <link rel='stylesheet' type='text/css' href='file:///android_res/raw/hs_beacon_article.css'>
            </head>
            <body>
                <div class="c-article-container">
                    <article id="fullArticle">"""

    private val htmlSuffix = """</article>
            </div>
            </body>
            </html>"""

    // Protocol-relative image sources would not resolve inside the local WebView page
    private fun String.withHttpsSources(): String {
        // Only the exact double-quoted form src="// is matched, so single-quoted sources are left
        // as they are.
        return this.replace("src=\"//", "src=\"https://")
    }

    // In-page anchors are resolved against the article's own URL
    private fun String.prefixAnchorLinks(originalLink: String): String {
        // With article URL U, a link written as <a href="#intro"> becomes <a href="U#intro">.
        return this.replace("<a href=\"#", "<a href=\"$originalLink#")
    }

    fun buildHtml(article: BeaconArticle): String {
        val updatedHtml =
                article.text
                    .withHttpsSources()
                    .prefixAnchorLinks(article.url)

        return htmlPrefix + updatedHtml + htmlSuffix
    }
}
