/*
 * Converts the JSON form of a suggested article to one of two variants and back. A non-empty id
 * wins and produces the id variant, and any title or url is ignored. Otherwise the url variant is
 * built, with a missing title or url defaulting to an empty string. Serialising fills only the
 * fields of the matching variant and leaves the others null.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.model.SuggestedArticle
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * A moshi adapter for SuggestedArticle, since it can be either an id or a url + title pair.
 */
internal class SuggestedArticleAdapter {

    @FromJson
    fun fromJson(json: SuggestedArticle.SuggestedArticleJson): SuggestedArticle {
        return if (json.id.isNullOrEmpty()) {
            SuggestedArticle.SuggestedArticleWithUrl(json.title ?: "", json.url ?: "")
        } else {
            SuggestedArticle.SuggestedArticleWithId(json.id)
        }
    }

    @ToJson
    fun toJson(suggestedArticle: SuggestedArticle): SuggestedArticle.SuggestedArticleJson {
        return when (suggestedArticle) {
            is SuggestedArticle.SuggestedArticleWithUrl -> SuggestedArticle.SuggestedArticleJson(
                null,
                suggestedArticle.title,
                suggestedArticle.url
            )
            is SuggestedArticle.SuggestedArticleWithId -> SuggestedArticle.SuggestedArticleJson(
                suggestedArticle.id,
                null,
                null
            )
            else -> throw RuntimeException("Not support data type")
        }
    }
}
