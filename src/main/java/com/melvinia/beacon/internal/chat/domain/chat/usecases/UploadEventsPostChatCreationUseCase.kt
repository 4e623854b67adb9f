/*
 * Sends the messages held back while no chat existed. The customer's user row is looked up by id.
 * Each waitingChatCreation event is reassigned to that user, mapped together with it to the API
 * model, and sent one at a time.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.UserRepository
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.chat.data.local.db.UserDb
import com.melvinia.beacon.internal.chat.model.Mapper
import timber.log.Timber

internal class UploadEventsPostChatCreationUseCase(
        private val chatEventRepository: ChatEventRepository,
        private val chatUserRepository: UserRepository,
        private val mapper: Mapper
) {

    suspend fun uploadEvents(customerId: Long) {
        val user = chatUserRepository.findUser(customerId)
        uploadEventsForUser(user)
    }

    private suspend fun uploadEventsForUser(user: UserDb) {
        val events = chatEventRepository.getWaitingChatCreationEvents()
        events.forEach {
            // The held event gets the user as its author before it is mapped and sent.
            chatEventRepository.updateAuthorId(it.id, user.id)
            val eventFull = EventFull(it, user)
            val eventApi = mapper.mapToApi(eventFull)
            // Events go out in the order the repository returned them; nothing here catches errors
            // from these calls.
            chatEventRepository.sendEvent(eventApi)
        }

        Timber.d("Uploaded ${events.size} events now that chat has been created")
    }
}
