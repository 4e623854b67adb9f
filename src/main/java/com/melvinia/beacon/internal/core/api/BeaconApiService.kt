package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit interface for the docs endpoints, resolved against the same base URL as the Beacon API.
 */
internal interface BeaconApiService {

    /**
     * Relative paths resolve against the base URL, with the beacon id first. The page number is
     * passed through as given.
     */
    @GET("{beaconId}/docs/search")
    fun search(
        @Path("beaconId") beaconId: String,
        @Query("query") query: String,
        @Query("page") page: Int
    ): Call<BeaconArticleSearchApi>

    /**
     * Both the beacon id and the article id are path segments.
     */
    @GET("{beaconId}/docs/articles/{articleId}")
    fun article(
        @Path("beaconId") beaconId: String,
        @Path("articleId") articleId: String
    ): Call<BeaconArticle>

    /**
     * Takes a full URL: suggestions come from the docs CDN.
     */
    @GET
    fun suggestions(
        @Url url: String
    ): Call<BeaconArticlesSuggestionsApi>
}
