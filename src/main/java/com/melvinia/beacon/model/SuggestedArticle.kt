/*
 * Models a suggested article as a titled URL, a bare id or a JSON form, and callers use isValid to
 * check that the fields each form needs are present.
 */
package com.melvinia.beacon.model

sealed class SuggestedArticle {
  data class SuggestedArticleJson(
    val id: String? = null,
    val url: String? = null,
    val title: String? = null
  ) : SuggestedArticle() {
    /**
     * The JSON form always reports invalid, whatever its fields hold.
     */
    override fun isValid(): Boolean = false
  }

  data class SuggestedArticleWithUrl(
    val title: String,
    val url: String
  ) : SuggestedArticle() {
    override fun isValid(): Boolean = title.isNotBlank() && url.isNotBlank()
  }

  data class SuggestedArticleWithId(
    val id: String
  ) : SuggestedArticle() {
    override fun isValid(): Boolean = id.isNotBlank()
  }

  abstract fun isValid(): Boolean
}
