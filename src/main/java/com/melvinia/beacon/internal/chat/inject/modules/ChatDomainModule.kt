/*
 * Registers the chat feature's domain objects with Koin: the chooser and chat reducers, the chat
 * use cases and repositories, and one BeaconViewModel per screen. Each constructor argument is
 * filled by get(), which looks the dependency up by type in the Koin container. Almost everything
 * is a factory, so every lookup builds a fresh instance and no state is shared between consumers.
 * Both screens are BeaconViewModel definitions, told apart by qualifier strings. Each screen's
 * ReducerStore looks up its reducer by the reducer qualifier declared in this block.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.chat.events.ChatCacheRepository
import com.melvinia.beacon.chat.events.ChatHistoryRepository
import com.melvinia.beacon.chat.events.ChatSyncRepository
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ReducerStore
import com.melvinia.beacon.redux.ViewModelContract
import com.melvinia.beacon.internal.chat.domain.chat.ChatReducer
import com.melvinia.beacon.internal.chat.domain.chat.usecases.UploadEventsPostChatCreationUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatCleanupUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.CustomerTypingUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendChatMessageUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatInteractor
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatLoader
import com.melvinia.beacon.internal.chat.domain.chat.usecases.HelpBotTypingUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.EndChatUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendAttachmentUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.InitChatUiFromCacheUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ValidateEmailFromChatMessageUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.RefreshEventsUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendLineItemUseCase
import com.melvinia.beacon.internal.chat.domain.chooser.ChatAvailabilityChecker
import com.melvinia.beacon.internal.chat.domain.chooser.ChooserReducer
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Definitions are resolved lazily, so their order inside this block does not matter. A get() runs
 * only when its factory is invoked, and an unregistered dependency fails at that point rather than
 * when the module loads.
 */
val chatDomain = module {
    // A bare get() is resolved from the type of the constructor parameter in that position.
    factory { ChatAvailabilityChecker(get(), get()) }

    // As a factory, each resolution creates a new ChooserReducer, so two chooser view models never
    // share reducer state.
    factory(named(CHOOSER_REDUCER)) { ChooserReducer(get()) }

    // The screen view model wraps the reducer registered under CHOOSER_REDUCER
    viewModel<BeaconViewModel>(named(CHOOSER_SCREEN)) {
        // The lookup uses the requested type plus the qualifier, so the string must be exactly the
        // one used in the CHOOSER_REDUCER factory above.
        ReducerStore(get<ViewModelContract>(named(CHOOSER_REDUCER)))
    }

    factory {
        ChatInteractor(
            datastore = get(),
            chatState = get(),
            chatRepository = get(),
            eventRepository = get(),
            uploadEventsPostChatCreationUseCase = get(),
            tracker = get(),
            pushSubscriptionDelegate = get(),
            identifyCustomerUseCase = get()
        )
    }

    factory {
        ChatLoader(
            datastore = get(),
            chatState = get(),
            chatRepository = get(),
            eventRepository = get(),
            pusherService = get(),
            mapper = get(),
            refreshEventsUseCase = get(),
            chatErrorHandler = get(),
            beaconRepository = get()
        )
    }

    factory {
        InitChatUiFromCacheUseCase(
            datastore = get(),
            chatState = get(),
            chatRepository = get(),
            mapper = get(),
            beaconRepository = get()
        )
    }

    factory {
        ChatCleanupUseCase(
            chatDatastore = get(),
            chatDatabase = get(),
            androidNotifications = get(),
            attachmentHelper = get()
        )
    }

    factory {
        UploadEventsPostChatCreationUseCase(
            chatEventRepository = get(),
            chatUserRepository = get(),
            mapper = get()
        )
    }

    // ValidateEmailFromChatMessageUseCase and the chat reducer both request this use case. Because
    // it is a factory, each of them receives its own separate instance.
    factory {
        SendChatMessageUseCase(
            chatIdGenerator = get(),
            chatDatastore = get(),
            chatEventRepository = get(),
            chatRepository = get(),
            mapper = get(),
            chatErrorHandler = get()
        )
    }

    factory {
        SendAttachmentUseCase(
            chatIdGenerator = get(),
            chatEventRepository = get(),
            chatRepository = get(),
            mapper = get(),
            chatErrorHandler = get()
        )
    }

    factory { SendLineItemUseCase(get(), get(), get()) }

    factory {
        EndChatUseCase(
            chatState = get(),
            chatApiClient = get()
        )
    }

    factory {
        RefreshEventsUseCase(
            chatRepository = get(),
            eventRepository = get(),
            chatErrorHandler = get()
        )
    }

    // These repositories are factories too, so any state they hold lasts only as long as the
    // object that requested them.
    factory { ChatHistoryRepository(get(), get(), get()) }
    factory { ChatSyncRepository(get(), get()) }

    factory { ChatCacheRepository(get()) }

    factory {
        CustomerTypingUseCase(
            chatRepository = get(),
            mapper = get(),
            pusherService = get()
        )
    }

    factory {
        HelpBotTypingUseCase(
            chatEventRepository = get(),
            mapper = get()
        )
    }

    // Its SendChatMessageUseCase comes from the factory above, built fresh for each
    // ValidateEmailFromChatMessageUseCase.
    factory {
        ValidateEmailFromChatMessageUseCase(
            beaconDatastore = get(),
            sendChatMessageUseCase = get()
        )
    }

    // The argument names are Kotlin named arguments only. Lookup still goes by parameter type, so
    // renaming a parameter does not change which definition is used.
    factory(named(CHAT_REDUCER)) {

        ChatReducer(
            chatState = get(),
            beaconDatastore = get(),
            helpBot = get(),
            chatEventRepository = get(),
            mapper = get(),
            pusherService = get(),
            createChatUseCase = get(),
            initChatUseCase = get(),
            initChatUiFromCacheUseCase = get(),
            sendChatMessageUseCase = get(),
            sendAttachmentUseCase = get(),
            removeChatDataUseCase = get(),
            endsChatUseCase = get(),
            customerTypingUseCase = get(),
            helpBotTypingUseCase = get(),
            validateEmailFromChatMessageUseCase = get(),
            chatErrorHandler = get(),
            attachmentHelper = get(),
            downloadAttachmentUseCase = get()
        )
    }

    // The screen view model wraps the reducer registered under CHAT_REDUCER
    viewModel<BeaconViewModel>(named(CHAT_SCREEN)) {
        // Same lookup as the chooser screen, keyed by CHAT_REDUCER. Any unresolvable reducer
        // dependency therefore surfaces when this view model is first created.
        ReducerStore(get<ViewModelContract>(named(CHAT_REDUCER)))
    }
}

/**
 * These strings serve both as declaration qualifiers and as lookup keys. The screen values must
 * stay distinct so that the two BeaconViewModel definitions do not collide.
 */
const val CHAT_SCREEN = "CHAT_SCREEN"
const val CHAT_REDUCER = "CHAT_REDUCER"

const val CHOOSER_SCREEN = "CHOOSER_SCREEN"
const val CHOOSER_REDUCER = "CHOOSER_REDUCER"
