/*
 * Serves beacon data to BeaconApi callers, passing most requests straight to ApiClient and adding
 * short-lived caches for the config and the agent list. The config is kept in the datastore and
 * fetched again once stale, while agents live only in this object's memory. Both caches share
 * isStale, which also treats a change of beacon id as stale. Every fetchConfig call also pushes
 * the config's colour and labels into the shared colour and string holders.
 */
package com.melvinia.beacon.articles

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.parseColor
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import org.threeten.bp.LocalDateTime

internal class BeaconRepository(
    private val apiClient: ApiClient,
    private val datastore: BeaconDatastore,
    private val beaconColours: BeaconColours,
    private val stringResolver: BeaconStrings
) : BeaconApi {
    companion object {
        /**
         * Config is fetched again once older than 60 seconds, agents once older than 180 seconds.
         */
        private const val MAX_CONFIG_CACHE_TTL_SECS = 60L
        private const val MAX_AGENTS_CACHE_TTL_SECS = 180L
    }

    /**
     * Last agent list fetched, held only in memory, so a new repository starts empty with
     * lastAgentsFetch null and fetches on first use.
     */
    private var agents = listOf<BeaconAgent>()

    private var lastConfigFetch: LocalDateTime? = null
    private var lastAgentsFetch: LocalDateTime? = null

    /**
     * An invalid config is dropped without touching lastConfigFetch, so the cache stays stale and
     * the next fetchConfig asks the API again.
     */
    private fun cacheConfig(config: BeaconConfig) {
        if (config.isValid) {
            datastore.config = config
            lastConfigFetch = LocalDateTime.now()
        }
    }

    private fun applyBranding(primaryColour: String, labels: Labels) {
        beaconColours.primaryColor = primaryColour.parseColor()
        stringResolver.setLabels(labels)
    }

    // Stale when never fetched, when the beacon id changed, or when older than staleTime seconds
    private fun isStale(time: LocalDateTime?, staleTime: Long): Boolean {
        if (time == null || datastore.beaconId != datastore.configWithOverrides.id) {
            return true
        }

        // Example: with staleTime 60 and time 10:00:00, a call at 10:01:01 gives 10:00:01, which
        // is after it, so stale; at exactly 10:01:00 the two are equal and the cache is still
        // fresh.
        return LocalDateTime.now()
            .minusSeconds(staleTime)
            .isAfter(time)
    }

    override suspend fun fetchConversations(page: Int): BeaconConversationsApi =
        apiClient.fetchConversations(page)


    override suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi =
        apiClient.searchArticles(query, page)


    override suspend fun fetchArticle(articleId: String): BeaconArticle =
        apiClient.fetchArticle(articleId)


    override suspend fun fetchArticleSuggestions(): List<BeaconArticleSuggestion> =
        apiClient.fetchArticleSuggestions()


    override suspend fun fetchConversationThreads(
        conversationId: String,
        page: Int
    ): BeaconConversationThreadsApi = apiClient.fetchConversationThreads(conversationId, page)


    override suspend fun fetchConversation(conversationId: String): BeaconConversation =
        apiClient.fetchConversation(conversationId)


    /**
     * Returns the datastore's configWithOverrides rather than the fetched object, and branding is
     * reapplied on every call, whether the cache was used or not.
     */
    override suspend fun fetchConfig(): BeaconConfig {
        if (isStale(lastConfigFetch, MAX_CONFIG_CACHE_TTL_SECS)) {
            cacheConfig(apiClient.fetchBeaconConfig())
        }
        return datastore.configWithOverrides.also {
            applyBranding(it.display.color, it.labels)
        }
    }

    override suspend fun fetchUnreadCount(): Int = apiClient.fetchConversationsCount()


    override suspend fun fetchCustomFields(): List<BeaconCustomField> {
        // Skips the network call and gives an empty list when the contact form options turn custom
        // fields off.
        if (!datastore.contactFormOptions.customFieldsEnabled) return listOf()
        return apiClient.fetchCustomFields()
    }

    override suspend fun fetchAgents(): List<BeaconAgent> {
        // If fetchAgents throws, neither field changes and the exception reaches the caller; after
        // a successful fetch the time is stored even for an empty list.
        if (isStale(lastAgentsFetch, MAX_AGENTS_CACHE_TTL_SECS)) {
            agents = apiClient.fetchAgents()
            lastAgentsFetch = LocalDateTime.now()
        }
        return agents
    }
}
