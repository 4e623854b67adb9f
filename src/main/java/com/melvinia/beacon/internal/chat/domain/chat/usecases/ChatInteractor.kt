/*
 * Starts a chat when the datastore reports a user email, otherwise it only marks the email as
 * missing. On the email path it identifies the customer, registers a pending push token and
 * records a chat-started event. It then creates the chat from the tracked events and moves the
 * shared ChatStateManager from created to awaiting an agent.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.search.TimelineEventCache
import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.notification.PushSubscriptionDelegate
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.melvinia.beacon.internal.chat.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.ui.common.identity.CustomerIdentifier
import com.melvinia.beacon.internal.ui.model.TimelineEvent

internal class ChatInteractor(
    private val datastore: BeaconDatastore,
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val uploadEventsPostChatCreationUseCase: UploadEventsPostChatCreationUseCase,
    private val tracker: TimelineEventCache,
    private val pushSubscriptionDelegate: PushSubscriptionDelegate,
    private val identifyCustomerUseCase: CustomerIdentifier
) {

    private fun hasUserEmail() = datastore.userHasEmail()

    /**
     * The install id is sent only once push registration has succeeded, so before that the chat is
     * created with a null id.
     */
    private fun getRegisteredInstallId(): String? {
        return when (datastore.pushTokenRegistered) {
            true -> datastore.installId
            else -> null
        }
    }

    internal suspend fun startChat() {
        if (hasUserEmail()) {
            identifyCustomerUseCase.identifyCustomer()
            subscribePush()
            tracker.add(TimelineEvent.ChatStarted(url = "Whats this for on SDK?"))
            val chatEnvelope = createChatEvents()
            datastore.hasPreviousConversations = true
            // The tracker is cleared only after createChatEvents has read its recent events, so
            // those events reach the new chat first.
            tracker.clear()
            chatState.createChat()
            // The upload uses the customer id returned by chat creation, so it must follow
            // createChatEvents.
            uploadEventsPostChatCreationUseCase.uploadEvents(chatEnvelope.customerId)
            chatState.startAwaitingAgent()
        } else {
            chatState.markMissingEmail()
        }
    }

    private suspend fun createChatEvents(): ChatEnvelopeDB {
        val subject = eventRepository.getSubjectEvent()?.body
        // A missing subject event or a null body gives an empty subject.
        val text = subject.orEmpty()
        return chatRepository.createChat(
            subject = text,
            user = datastore.beaconUser,
            events = tracker.getRecentEvents(),
            installId = getRegisteredInstallId()
        )
    }

    private suspend fun subscribePush() {
        if (pushSubscriptionDelegate.isRegistrationPending()) {
            pushSubscriptionDelegate.registerPushToken()
        }
    }
}
