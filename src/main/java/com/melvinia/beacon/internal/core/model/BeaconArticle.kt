/*
 * Holds an article's text, url, related articles and a map of linked article ids.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconArticle(
    val id: String,
    val name: String,
    val text: String,
    val related: List<BeaconRelatedArticle>,
    val url: String,
    val linkedArticleIds: Map<String, String>
)
