/*
 * Defines a fixed set of nine reducer identifiers alongside the dependency injection modules.
 */
package com.melvinia.beacon.internal.ui.inject.modules

enum class ReducerNames {
    CONFIG_REDUCER,
    SUGGESTIONS_REDUCER,
    SEARCH_REDUCER,
    SEND_MESSAGE_REDUCER,
    ARTICLE_REDUCER,
    CONVERSATIONS_REDUCER,
    CONVERSATION_REDUCER,
    ATTACHMENT_REDUCER,
    COMPOSE_REPLY_REDUCER
}
