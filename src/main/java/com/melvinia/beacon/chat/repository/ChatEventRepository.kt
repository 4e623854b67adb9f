/*
 * Keeps chat events in the local database in step with the chat API. Storing goes through
 * saveEvent, which saves the author, the event row and, for non-typing events, its attachments and
 * unfurled media. Sending goes through sendEvent: plain messages are posted and then marked sent,
 * while an event with attachments is replaced by the event the server returns from the attachment
 * upload. Any send failure marks the local event failed and rethrows. Reads go to the DAO, and
 * observeEvents gives a LiveData stream of full events.
 */
package com.melvinia.beacon.chat.repository

import androidx.lifecycle.LiveData
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.data.local.db.ChatAttachmentDao
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.chat.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.chat.extensions.getDistinct
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UnfurledMedia
import timber.log.Timber

internal class ChatEventRepository(
    private val chatApiClient: ChatDataSource,
    private val chatDatastore: ChatStore,
    private val eventDao: ChatEventDao,
    private val attachmentDao: ChatAttachmentDao,
    private val unfurledMediaDao: UnfurledMediaDao,
    private val userRepository: UserRepository,
    private val mapper: Mapper
) {
    /**
     * Only events queued for upload or that failed earlier are sent by saveAndSendEvent; any other
     * status is only stored.
     */
    private fun isUploadable(status: ChatEventStatus) =
        status == ChatEventStatus.toUpload || status == ChatEventStatus.failed

    /**
     * A null or empty list stores nothing and leaves the event's last-modified value untouched.
     */
    private fun saveAttachments(api: ChatEventApi) {
        api.attachments?.takeUnless { it.isEmpty() }?.let { attachments ->
            storeAttachments(attachments, api.id)
        }
    }

    private fun saveUnfurledMedia(api: ChatEventApi) {
        api.unfurledMedia?.takeUnless { it.isEmpty() }?.let { unfurledMedia ->
            Timber.d("saving unfurledMedia contains ${unfurledMedia.size}")
            storeUnfurledMedia(unfurledMedia, api.id)
        }
    }

    /**
     * Each attachment is mapped to a row tied to eventId and inserted one by one before the event
     * is touched, so the rows exist when the event changes.
     */
    private fun storeAttachments(list: List<ChatAttachment>, eventId: String) {
        list.map { attachment ->
            mapper.mapToDb(eventId, attachment)
        }.forEach {
            attachmentDao.insert(it)
        }

        updateEventAttachments(eventId)
    }

    /**
     * When an event has both attachments and unfurled media, the event's last-modified value is
     * updated twice, once per list.
     */
    private fun storeUnfurledMedia(list: List<UnfurledMedia>, eventId: String) {
        list.map { unfurledMedia ->
            mapper.mapToDb(eventId, unfurledMedia)
        }.forEach {
            unfurledMediaDao.insert(it)
        }

        updateEventAttachments(eventId)
    }

    fun countMessages(): Int = eventDao.countSentOrReceivedMessagesNotFromHelpBot()

    fun updateAuthorId(eventId: String, authorId: Long): Int {
        return eventDao.updateAuthorId(eventId = eventId, authorId = authorId)
    }

    /**
     * Saves and attempts the delivery of the event
     */
    suspend fun saveAndSendEvent(event: ChatEventApi, status: ChatEventStatus) {
        // The event is stored first so that sendEvent and its failure handler can update this
        // row's status by id.
        saveEvent(event, status)

        // Send event in case it's queued for sending
        if (isUploadable(status)) {
            sendEvent(event)
        }
    }

    /**
     * Send the event to the API and update the local DB
     */
    suspend fun sendEvent(event: ChatEventApi) {
        val eventId = event.id
        val attachments = event.attachments

        try {
            // Events with attachments are sent by uploading the first attachment
            if (!attachments.isNullOrEmpty()) {

                // Only the first attachment is uploaded and the body is not posted here; no status
                // update follows, because uploadAttachment deletes this row and stores the
                // server's event as sent.
                uploadAttachment(eventId, attachments.first())

            } else {
                chatApiClient.addMessage(
                    chatDatastore.getChatId(), eventId, event.body
                )
                eventDao.updateStatus(eventId, ChatEventStatus.sent)
            }
        } catch (e: Throwable) {
            // Any Throwable, coroutine cancellation included, marks the event failed before
            // rethrowing, so resendEvent can retry it later.
            eventDao.updateStatus(eventId, ChatEventStatus.failed)
            throw e
        }
    }

    suspend fun uploadAttachment(eventId: String, attachment: ChatAttachment) {
        // The upload runs before anything local is deleted; if it throws, the local event and
        // attachment remain and sendEvent marks the event failed.
        val addEventApi = chatApiClient.uploadAttachment(chatDatastore.getChatId(), attachment)

        // The local rows go because the server's event, under its own id, takes their place.
        attachmentDao.delete(attachment.id)
        eventDao.deleteEventById(eventId)

        saveEvent(addEventApi, ChatEventStatus.sent)

        // The server attachment is given the local file's URI so the stored copy still points at
        // the file on the device; a null attachment list leaves it unset.
        val localUri = attachment.localUri
        val serverAttachment = addEventApi.attachments?.first()
        if (serverAttachment != null) {
            attachmentDao.updateLocalUri(serverAttachment.id, localUri)
        }
    }

    suspend fun fetchEvent(eventId: String) {
        // A fetched event is stored as received, whoever its author is.
        val event = chatApiClient.getChatEvent(eventId)

        saveEvent(event, ChatEventStatus.received)
    }

    /**
     * Returns the events without storing them; saving is left to the caller.
     */
    suspend fun fetchEvents(): List<ChatEventApi> {
        return chatApiClient.getChatEvents()
    }

    fun saveEvent(event: ChatEventApi, status: ChatEventStatus) {
        // The author, when present, is saved through UserRepository before the event row.
        event.author?.let {
            userRepository.saveUser(it)
        }

        val eventDb = mapper.mapToDb(event, status)

        eventDao.insertOrUpdate(eventDb)

        // Typing events carry no attachments or unfurled media
        if (event.isTypingEvent().not()) {
            saveAttachments(event)
            saveUnfurledMedia(event)
        }

    }

    /**
     * The old row is rewritten with the new event's id, body, time, type and status, and its
     * attachments are stored under the new id; unlike saveEvent, the author and unfurled media are
     * not saved, and a null body is written as empty.
     */
    fun replaceEvent(event: ChatEventApi, status: ChatEventStatus, oldEventID: String) {
        val eventDb = mapper.mapToDb(event, status)
        eventDao.replaceEvent(
            oldEventID, eventDb.body.orEmpty(), eventDb.createdAt, eventDb.type, eventDb.status, eventDb.id
        )
        saveAttachments(event)
    }

    fun deleteEvent(eventId: String) {
        eventDao.deleteEventById(eventId)
    }

    suspend fun resendEvent(eventId: String) {
        // The stored full event is mapped back to its API form and sent whatever its current
        // status.
        val eventDb = eventDao.getFullEvent(eventId)
        val event = mapper.mapToApi(eventDb)
        sendEvent(event)
    }

    suspend fun sendCloseEvent() {
        chatApiClient.sendBeaconClosedEvent()
    }

    fun clearEvents() {
        eventDao.deleteAll()
    }

    fun hasEvent(eventId: String): Boolean {
        return eventDao.countEvents(eventId) > 0
    }

    fun getWaitingChatCreationEvents(): List<ChatEventDB> {
        return eventDao.getEventsByStatus(ChatEventStatus.waitingChatCreation)
    }

    // Marks the event as modified after its attachments or unfurled media have been stored
    fun updateEventAttachments(eventId: String) {
        eventDao.updateLastModified(eventId)
    }

    /**
     * Returns the first event with subject status, or null when there is none.
     */
    fun getSubjectEvent(): ChatEventDB? {
        return eventDao.getEventsByStatus(ChatEventStatus.subject).firstOrNull()
    }

    fun observeEvents(): LiveData<List<ChatEventDao.EventFull>> {
        return eventDao.observeFullEvents().getDistinct()
    }
}
