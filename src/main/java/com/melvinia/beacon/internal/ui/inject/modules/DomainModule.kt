/*
 * Wires the Beacon screens into the Koin graph by pairing one reducer factory with one view model
 * per screen, matched by enum name. Asking for a BeaconViewModel with a Screen qualifier builds a
 * ReducerStore, which pulls a new reducer from that screen's factory. Each reducer's unqualified
 * get() arguments are resolved by type from the rest of the graph. The conversation screen adds
 * one extra step: its handler also takes a separately qualified attachment reducer.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.attachments.AttachmentReducer
import com.melvinia.beacon.analytics.Screen
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ReducerStore
import com.melvinia.beacon.internal.ui.domain.article.ArticleMiddleware
import com.melvinia.beacon.internal.ui.domain.config.BeaconConfigPresenter
import com.melvinia.beacon.internal.ui.domain.conversation.ConversationActionHandler
import com.melvinia.beacon.internal.ui.domain.conversation.reply.ComposeReplyReducer
import com.melvinia.beacon.internal.ui.domain.conversations.ConversationsMiddleware
import com.melvinia.beacon.internal.ui.domain.message.SendMessageReducer
import com.melvinia.beacon.internal.ui.domain.search.SearchActionHandler
import com.melvinia.beacon.internal.ui.domain.suggestions.SuggestionsInteractor
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

// Each reducer is registered under its ReducerNames qualifier; the view model for a screen
// is registered under the screen's name and resolves its reducer by that qualifier.
internal val domain = module {
  // Registered with factory rather than single, so every resolution builds a new presenter and no
  // two stores share reducer state.
  factory(named(ReducerNames.CONFIG_REDUCER.name)) { BeaconConfigPresenter(get(), get()) }
  // Declared as BeaconViewModel but built as ReducerStore, so callers must ask by that type
  // together with the Screen qualifier.
  viewModel<BeaconViewModel>(named(Screen.CONFIG.name)) { ReducerStore(get(named(ReducerNames.CONFIG_REDUCER.name))) }

  factory(named(ReducerNames.SUGGESTIONS_REDUCER.name)) { SuggestionsInteractor(get()) }
  viewModel<BeaconViewModel>(named(Screen.SUGGESTIONS.name)) { ReducerStore(get(named(ReducerNames.SUGGESTIONS_REDUCER.name))) }

  factory(named(ReducerNames.SEARCH_REDUCER.name)) { SearchActionHandler(get(), get()) }
  viewModel<BeaconViewModel>(named(Screen.SEARCH.name)) { ReducerStore(get(named(ReducerNames.SEARCH_REDUCER.name))) }

  factory(named(ReducerNames.SEND_MESSAGE_REDUCER.name)) { SendMessageReducer(get(), get(), get(), get()) }
  viewModel<BeaconViewModel>(named(Screen.SEND_MESSAGE.name)) { ReducerStore(get(named(ReducerNames.SEND_MESSAGE_REDUCER.name))) }

  factory(named(ReducerNames.ARTICLE_REDUCER.name)) { ArticleMiddleware(get(), get()) }
  viewModel<BeaconViewModel>(named(Screen.ARTICLE.name)) { ReducerStore(get(named(ReducerNames.ARTICLE_REDUCER.name))) }

  factory(named(ReducerNames.CONVERSATIONS_REDUCER.name)) { ConversationsMiddleware(get(), get()) }
  viewModel<BeaconViewModel>(named(Screen.CONVERSATIONS.name)) { ReducerStore(get(named(ReducerNames.CONVERSATIONS_REDUCER.name))) }

  // Has no view model of its own and is only injected into the conversation handler below.
  factory(named(ReducerNames.ATTACHMENT_REDUCER.name)) { AttachmentReducer(get()) }
  // Because the attachment reducer is a factory, each conversation handler gets its own instance
  // instead of sharing one.
  factory(named(ReducerNames.CONVERSATION_REDUCER.name)) { ConversationActionHandler(get(), get(named(ReducerNames.ATTACHMENT_REDUCER.name)), get()) }
  viewModel<BeaconViewModel>(named(Screen.CONVERSATION.name)) { ReducerStore(get(named(ReducerNames.CONVERSATION_REDUCER.name))) }

  factory(named(ReducerNames.COMPOSE_REPLY_REDUCER.name)) { ComposeReplyReducer(get(), get(), get(), get()) }
  viewModel<BeaconViewModel>(named(Screen.COMPOSE_REPLY.name)) { ReducerStore(get(named(ReducerNames.COMPOSE_REPLY_REDUCER.name))) }
}
