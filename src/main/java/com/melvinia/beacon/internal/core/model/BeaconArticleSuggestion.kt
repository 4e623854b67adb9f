/*
 * Wraps a suggested article in a typed record built one of two ways. fromArticle copies a fetched
 * BeaconArticle and tags it "article". fromOverride wraps a SuggestedArticleWithUrl override and
 * tags it "link". isLink lets callers tell the two kinds apart.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.SuggestedArticle

internal data class BeaconArticleSuggestion(
    val type: String,
    val suggestion: BeaconSuggestionArticle
) {

    companion object {
        const val link = "link"
        const val article = "article"

        fun fromArticle(article: BeaconArticle): BeaconArticleSuggestion {
            val suggestion = BeaconSuggestionArticle(
                id = article.id,
                name = article.name,
                url = article.url,
                text = article.text
            )

            return BeaconArticleSuggestion(
                type = BeaconArticleSuggestion.article,
                suggestion = suggestion
            )
        }

        fun fromOverride(suggestedArticle: SuggestedArticle.SuggestedArticleWithUrl): BeaconArticleSuggestion {
            // Override links carry no name, so the constant link fills the id and the override's
            // title goes into text.
            val suggestion = BeaconSuggestionArticle(
                id = link,
                name = "",
                url = suggestedArticle.url,
                text = suggestedArticle.title
            )

            return BeaconArticleSuggestion(
                type = link,
                suggestion = suggestion
            )
        }
    }

    /**
     * True for suggestions built by fromOverride, or for any instance whose type equals link.
     */
    val isLink: Boolean
        get() = type == link
}
