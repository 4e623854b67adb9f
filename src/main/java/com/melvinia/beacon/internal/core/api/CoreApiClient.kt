/*
 * Fetches help-article suggestions, search results and single articles for the beacon id held in
 * the datastore. Every call runs synchronously on the calling thread through the Retrofit service.
 * A 2xx reply returns the parsed body, and any other status is thrown as HttpException.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import retrofit2.HttpException

internal class CoreApiClient(
    val datastore: BeaconDatastore,
    private val coreApiService: BeaconApiService
) {
    companion object {
        const val FIRST_PAGE = 1
    }

    /**
     * The beacon id fills the single %s, and the whole formatted address goes to suggestions()
     * rather than a relative path.
     */
    private val SUGGESTIONS_URL = "https://beacon-docs.example/v1/%s/docs/suggestions"

    fun getSuggestions(): List<BeaconArticleSuggestion> {
        val beaconId = datastore.beaconId
        val suggestionsPath = String.format(SUGGESTIONS_URL, beaconId)
        val result = coreApiService.suggestions(suggestionsPath).execute()

        if (result.isSuccessful) {
            // A successful reply with no body or no items becomes an empty list, not null.
            return result.body()
                ?.items ?: emptyList()
        }
        throw HttpException(result)
    }

    fun searchArticles(query: String): List<BeaconArticleSearch>? {
        val beaconId = datastore.beaconId
        // Only the first page is ever requested, so results beyond that page are not returned.
        val page = FIRST_PAGE

        val result = coreApiService.search(
            beaconId,
            query,
            page
        )
            .execute()
        if (result.isSuccessful) {
            return result.body()
                ?.items ?: emptyList()
        }
        throw HttpException(result)
    }

    fun getArticleById(articleId: String): BeaconArticle? {
        val beaconId = datastore.beaconId
        val result = coreApiService.article(
            beaconId,
            articleId
        ).execute()
        if (result.isSuccessful) {
            // Unlike the list calls, a successful reply with an empty body gives null here.
            return result.body()
        }
        throw HttpException(result)
    }
}
