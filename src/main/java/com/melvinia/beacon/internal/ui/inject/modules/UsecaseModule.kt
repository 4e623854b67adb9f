/*
 * Registers with Koin the objects the UI domain layer uses: use cases, a config screen resolver, a
 * suggestions repository, attachment upload and download helpers, a reply sender and a customer
 * identifier. Every definition here is a factory, so each injection builds a fresh instance. Each
 * get() is resolved by the declared type of its constructor parameter at the moment that instance
 * is built. Startup must load this module together with modules that bind the datastore, API
 * client, repositories and other collaborators, or resolution fails at runtime on the first
 * request.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.attachments.AttachmentFactory
import com.melvinia.beacon.attachments.AttachmentUploader
import com.melvinia.beacon.attachments.remote.BeaconAttachmentDownloader
import com.melvinia.beacon.attachments.remote.ChatAttachmentRepository
import com.melvinia.beacon.internal.ui.common.identity.CustomerIdentifier
import com.melvinia.beacon.internal.ui.domain.config.ConfigScreenResolver
import com.melvinia.beacon.internal.ui.domain.conversation.reply.ReplySender
import com.melvinia.beacon.internal.ui.domain.conversations.paging.ConversationsPagingUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.paging.GetConversationsUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.paging.SubmitEmailUseCase
import com.melvinia.beacon.internal.ui.domain.message.CreateConversationUseCase
import com.melvinia.beacon.internal.ui.domain.message.MessageFormLoader
import com.melvinia.beacon.internal.ui.domain.message.SendMessageUseCase
import com.melvinia.beacon.internal.ui.domain.suggestions.SuggestionsRepository
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Definitions are only looked up when requested, so their order here carries no meaning; a use
 * case may depend on one declared further down.
 */
val usecasesModule =
    module {

        factory {
            ConfigScreenResolver(
                datastore = get(),
                repository = get(),
                contactUsNavigator = get(),
                identifyCustomerUseCase = get(),
                chatAgentAvailabilityUseCase = get(),
            )
        }

        factory {
            SuggestionsRepository(
                datastore = get(),
                repository = get(),
            )
        }

        factory {
            MessageFormLoader(
                datastore = get(),
                repository = get(),
                resolveUrisToAttachmentUseCase = get(),
            )
        }

        // The explicit type argument names the same class the lambda builds, so the binding is the
        // concrete type, just as for the factories without one.
        factory<SendMessageUseCase> {
            SendMessageUseCase(
                datastore = get(),
                createConversation = get(),
                attachmentUploader = get(),
                attachmentHelper = get(),
            )
        }

        factory<CreateConversationUseCase> {
            CreateConversationUseCase(
                apiClient = get(),
                pushSubscriptionDelegate = get(),
                datastore = get(),
                tracker = get(),
                identifyCustomerUseCase = get(),
            )
        }

        factory {
            AttachmentUploader(
                apiClient = get(),
            )
        }

        // androidContext() reads the Context handed to Koin at startup; if none was given, this
        // definition throws when AttachmentFactory is first requested.
        factory {
            AttachmentFactory(
                context = androidContext(),
            )
        }

        factory {
            ReplySender(
                apiClient = get(),
                attachmentUploaderUseCase = get(),
                draftsProvider = get(),
                attachmentHelper = get(),
                pushSubscriptionDelegate = get(),
                identifyCustomerUseCase = get(),
            )
        }

        factory {
            BeaconAttachmentDownloader(
                apiClient = get(),
                attachmentHelper = get(),
            )
        }
        factory {
            ChatAttachmentRepository(
                apiClient = get(),
                attachmentDao = get(),
                chatEventRepository = get(),
                attachmentHelper = get(),
            )
        }

        factory<GetConversationsUseCase> {
            GetConversationsUseCase(
                datastore = get(),
                repository = get(),
            )
        }

        // Because factories never share instances, state held by one ConversationsPagingUseCase is
        // not seen by another; only what get() returns for dataStore can be common to them.
        factory<ConversationsPagingUseCase> {
            ConversationsPagingUseCase(
                dataStore = get(),
                getConversationsUseCase = get(),
            )
        }

        factory<SubmitEmailUseCase> {
            SubmitEmailUseCase(
                dataStore = get(),
                showPreviousMessagesUseCase = get(),
            )
        }

        // Consumers of CustomerIdentifier each receive a separate instance, so nothing cached
        // inside one is shared through this binding.
        factory<CustomerIdentifier> {
            CustomerIdentifier(
                datastore = get(),
                apiClient = get(),
            )
        }
    }
