/*
 * Converts chat data between three shapes: API models from the server, database rows, and UI items
 * for the chat list. Envelopes, users, events, attachments and unfurled media go to DB rows one
 * object at a time, with each child row tied to the eventId the caller passes in. The UI path
 * starts from an EventFull and its neighbours: one event expands into a text item, then attachment
 * items, then unfurled-media items, with header and footer flags taken from whether the
 * neighbouring events share its author. The mapToApi methods turn stored rows back into API
 * models, putting empty strings or 1L in place of missing fields.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.chat.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.chat.data.local.db.UnfurledMediaDb
import com.melvinia.beacon.internal.chat.data.local.db.UserDb
import com.melvinia.beacon.internal.chat.extensions.formatToApi
import com.melvinia.beacon.internal.chat.extensions.parseToOffsetDateTime
import com.melvinia.beacon.internal.chat.model.ChatEventStatus.failed
import com.melvinia.beacon.internal.chat.model.ChatEventStatus.received
import com.melvinia.beacon.internal.chat.model.ChatEventStatus.sent
import com.melvinia.beacon.internal.chat.model.ChatEventType.isTypingMessage
import com.melvinia.beacon.internal.ui.extensions.isImage

/**
 * Id stored in place of a null UserApi id by mapToDb, so the UserDb row built there always has an
 * id.
 */
internal fun missingAuthorId() = 1L

//API Entities to DB
internal class Mapper {

    /**
     * Reads pusher by position, so it must hold at least two entries or an index-out-of-bounds
     * exception is thrown; a null customer id becomes Long.MAX_VALUE and endedAt always starts as
     * null.
     */
    fun mapToDb(chatEnvelopeApi: ChatEnvelopeApi): ChatEnvelopeDB {
        return ChatEnvelopeDB(
            id = chatEnvelopeApi.id,
            customerId = chatEnvelopeApi.customer.id ?: Long.MAX_VALUE,
            agentId = chatEnvelopeApi.agent?.id,
            createdAt = chatEnvelopeApi.createdAt.parseToOffsetDateTime(),
            updatedAt = chatEnvelopeApi.updatedAt?.parseToOffsetDateTime(),
            endedAt = null,
            pusherPrivate = chatEnvelopeApi.pusher[0],
            pusherPresence = chatEnvelopeApi.pusher[1]
        )
    }

    fun mapToDb(author: UserApi): UserDb {
        return UserDb(
            author.id ?: missingAuthorId(),
            author.type,
            author.displayName,
            author.initials,
            author.photo
        )
    }

    /**
     * Status defaults to received for events from the server; only the author's id is kept here,
     * not the author's other fields.
     */
    fun mapToDb(
        event: ChatEventApi,
        status: ChatEventStatus = received
    ): ChatEventDB {
        return ChatEventDB(
            id = event.id,
            body = event.body,
            createdAt = event.createdAt.parseToOffsetDateTime(),
            status = status,
            type = event.type,
            authorId = event.author?.id
        )
    }

    /**
     * The caller's eventId ties the row to its event; only the large thumbnail is kept, and a null
     * attachmentStatus is stored as Finished.
     */
    fun mapToDb(eventId: String, attachment: ChatAttachment): AttachmentDB {
        return AttachmentDB(
            id = attachment.id,
            name = attachment.name,
            eventId = eventId,
            url = attachment.url,
            size = attachment.size,
            mime = attachment.mime,
            thumbnailUrl = attachment.thumbnail_url?.large,
            localUri = attachment.localUri,
            status = attachment.attachmentStatus ?: ChatAttachmentStatus.Finished
        )
    }

    /**
     * Copies the unfurl fields as they are, nulls included, with the caller's eventId linking the
     * row to its event.
     */
    fun mapToDb(eventId: String, unfurledMedia: UnfurledMedia): UnfurledMediaDb {
        return UnfurledMediaDb(
            eventId = eventId,
            url = unfurledMedia.url,
            type = unfurledMedia.type,
            title = unfurledMedia.title,
            description = unfurledMedia.description,
            thumbnailUrl = unfurledMedia.thumbnail_url,
            mime = unfurledMedia.mime,
            html = unfurledMedia.html
        )
    }

    /* DB to UI */
    fun mapToUi(
        previousEvent: EventFull?,
        nextEvent: EventFull?,
        eventFull: EventFull
    ): List<ChatItemUi> {
        // Builds the items for one event in fixed order: text item if any, then attachments, then
        // valid unfurled media. The neighbours are used only for author comparison and the
        // line-item check; authors are compared with ==, so a missing neighbour counts as the same
        // author when this event has no author either.
        val chatItems = mutableListOf<ChatItemUi>()
        val chatEvent = eventFull.event
        val author = eventFull.author
        val previousEventType = previousEvent?.event?.type
        val isSameAuthorAsPreviousEvent = previousEvent?.author == author
        val isSameAuthorAsNextEvent = nextEvent?.author == author
        // Only the previous event's type matters here: true when it is a lineItem, whatever this
        // event's own type.
        val isLineItem = previousEventType == ChatEventType.lineItem
        // A missing author becomes an AuthorUi with null fields, so every item built below carries
        // an author object.
        val authorUi = author?.let { mapToUi(it) } ?: AuthorUi(id = null, displayName = null, initials = null, photo = null)
        // True only for a non-null, non-empty body; a body of "" counts as no body.
        val hasBody = shouldAddChatEvent(chatEvent)

        // Attachments need hasBody because their header flag depends on whether a text item comes
        // before them.
        val attachmentItemsUi = createAttachments(
            eventFull,
            chatEvent.status,
            authorUi,
            hasBody,
            isSameAuthorAsPreviousEvent,
            isSameAuthorAsNextEvent
        )
        val unfurledMediaItems =
            createUnfurledMedia(eventFull, chatEvent.status, authorUi)

        // Typing-indicator events get a text item even with no body, a null body being shown as
        // "".
        if (hasBody || chatEvent.type == isTypingMessage) {
            chatItems.add(
                ChatEventUi(
                    eventId = chatEvent.id,
                    eventType = chatEvent.type,
                    eventStatus = chatEvent.status,
                    body = chatEvent.body ?: "",
                    createdAt = chatEvent.createdAt.formatToApi(),
                    eventIsPreviousMessageFromSameAuthor = isSameAuthorAsPreviousEvent,
                    eventIsNextMessageFromSameAuthor = isSameAuthorAsNextEvent,
                    isPreviousMessageLineItem = isLineItem,
                    eventAuthor = authorUi,
                    eventIsUpdatingATypingMessage = chatEvent.isUpdatingATypingEvent
                )
            )
        }

        chatItems.addAll(attachmentItemsUi)
        chatItems.addAll(unfurledMediaItems)

        return chatItems
    }

    private fun createAttachments(
        eventFull: EventFull,
        status: ChatEventStatus,
        authorUI: AuthorUi,
        hasBody: Boolean,
        isSameAuthorAsPreviousEvent: Boolean,
        isSameAuthorAsNextEvent: Boolean
    ): MutableList<ChatMediaUi> {
        val list = mutableListOf<ChatMediaUi>()
        // Yields one item per attachment, or none at all when the event status is not received,
        // sent or failed; each item shares the event's status and author.
        eventFull.attachments.forEachIndexed { index, attachment ->
            if (shouldIncludeAttachment(status)) {
                // True only for the first attachment (index 0) of an event with no text whose
                // author differs from the previous event's, and the value passed on is its
                // negation. Example: a new author sends two images without text, giving false for
                // index 0 and true for index 1; the footer flag is the same for every attachment.
                val showHeader =
                    isSameAuthorAsPreviousEvent.not() && hasBody.not() && index == 0
                list.add(
                    mapToUi(
                        attachmentDB = attachment,
                        showHeader = showHeader.not(),
                        showFooter = isSameAuthorAsNextEvent,
                        status = status,
                        authorUi = authorUI,
                        eventId = eventFull.event.id
                    )
                )
            }
        }
        return list
    }

    private fun createUnfurledMedia(
        eventFull: EventFull,
        status: ChatEventStatus,
        authorUI: AuthorUi
    ): List<ChatItemUi> {
        // Invalid unfurls are dropped before mapping, so each one left has a non-null mime and
        // either a non-empty description or an image mime.
        return if (eventFull.unfurledMedia.isNotEmpty()) {
            eventFull.unfurledMedia
                .filter { unfurl -> unfurl.isValidUnfurledMedia() == true }
                .map { unfurl -> mapToUi(eventFull.event.id, status, authorUI, unfurl) }
        } else {
            emptyList()
        }
    }

    /**
     * False whenever mime is null; with a description present the result is whether it is
     * non-empty, and only without one does isImage on the mime decide. Example: mime "text/html"
     * with description "" gives false.
     */
    private fun UnfurledMediaDb.isValidUnfurledMedia(): Boolean {
        return mime?.let { mime -> if(description != null) description?.isNotEmpty() else mime.isImage() } ?: false
    }

    private fun shouldAddChatEvent(eventEntity: ChatEventDB) =
        eventEntity.body.isNullOrEmpty().not()

    private fun shouldIncludeAttachment(status: ChatEventStatus) =
        status == received || status == sent || status == failed

    /**
     * Image rendering needs both an image mime and no description text.
     */
    private fun shouldRenderAsImage(mime: String, description: String?): Boolean {
        return mime.isImage() && (description.isNullOrEmpty())
    }

    /**
     * Picks between an image-style media item and a link card. After the filter in
     * createUnfurledMedia, an unfurl with a null description arrives only with an image mime and
     * so renders as an image, while one with a non-empty description becomes a card.
     */
    fun mapToUi(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AuthorUi,
        unfurledMediaDB: UnfurledMediaDb
    ): ChatItemUi {
        // A null mime becomes "", which is then what the built item carries as its mime.
        val mime = unfurledMediaDB.mime ?: ""

        return if (shouldRenderAsImage(mime, unfurledMediaDB.description)) {
            mapToChatMediaUi(eventId, mime, status, authorUi, unfurledMediaDB)
        } else {
            mapToUnfurledMediaUi(mime, status, authorUi, unfurledMediaDB)
        }
    }

    /**
     * Null text fields become empty strings, and the item id comes from hashKey.
     */
    private fun mapToUnfurledMediaUi(
        mime: String,
        status: ChatEventStatus,
        authorUI: AuthorUi,
        unfurledMediaDB: UnfurledMediaDb
    ) = ChatUnfurledMediaUi(
        unfurledMediaId = unfurledMediaDB.hashKey(),
        unfurledMediaStatus = status,
        unfurledMediaAuthorUi = authorUI,
        url = unfurledMediaDB.url ?: "",
        unfurlMediaType = unfurledMediaDB.type ?: "",
        title = unfurledMediaDB.title ?: "",
        description = unfurledMediaDB.description ?: "",
        thumbnailUrl = unfurledMediaDB.thumbnailUrl ?: "",
        mime = mime,
        html = unfurledMediaDB.html ?: ""
    )

    /**
     * Shows an unfurl as an image item: size is fixed at 1L, localUri is null, the previous-author
     * flag is always true, and isFromUnfurling sets it apart from real attachments.
     */
    private fun mapToChatMediaUi(
        eventId: String,
        mime: String,
        status: ChatEventStatus,
        authorUI: AuthorUi,
        unfurledMediaDB: UnfurledMediaDb
    ) = ChatMediaUi(
        attachmentId = unfurledMediaDB.hashKey(),
        eventId = eventId,
        mediaStatus = status,
        attachmentAuthorUi = authorUI,
        name = unfurledMediaDB.title ?: "",
        url = unfurledMediaDB.url ?: "",
        size = 1L,
        mime = mime,
        thumbnail_url = unfurledMediaDB.thumbnailUrl,
        attachmentIsPreviousMessageFromSameAuthor = true,
        localUri = null,
        isFromUnfurling = true
    )

    /**
     * Null name, url and mime become "", a null size becomes 1L, and showHeader and showFooter
     * fill the previous- and next-author flags.
     */
    fun mapToUi(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AuthorUi,
        attachmentDB: AttachmentDB,
        showHeader: Boolean,
        showFooter: Boolean
    ) = ChatMediaUi(
        attachmentId = attachmentDB.id,
        eventId = eventId,
        mediaStatus = status,
        attachmentAuthorUi = authorUi,
        name = attachmentDB.name ?: "",
        url = attachmentDB.url ?: "",
        size = attachmentDB.size ?: 1L,
        mime = attachmentDB.mime ?: "",
        thumbnail_url = attachmentDB.thumbnailUrl,
        attachmentIsPreviousMessageFromSameAuthor = showHeader,
        attachmentIsNextMessageFromSameAuthor = showFooter,
        localUri = attachmentDB.localUri,
        attachmentStatus = attachmentDB.status,
        isFromUnfurling = false
    )

    /* DB to UI */
    fun mapToUi(user: UserDb) = AuthorUi(
        id = user.id,
        type = user.type,
        displayName = user.displayName,
        initials = user.initials,
        photo = user.photo
    )

    /* API to UI */
    fun mapToUi(user: UserApi) = AuthorUi(
        id = user.id,
        type = user.type,
        displayName = user.displayName,
        initials = user.initials,
        photo = user.photo
    )

    /* DB to API */
    fun mapToApi(eventFull: EventFull): ChatEventApi = with(eventFull.event) {
        // A null body is sent as "", and a missing author as null.
        ChatEventApi(
            id = id,
            type = type,
            body = body ?: "",
            createdAt = createdAt.formatToApi(),
            author = eventFull.author?.let { mapToApi(it) },
            attachments = eventFull.attachments.map { mapToApi(it) }
        )
    }

    /**
     * Not an exact inverse of mapToDb: a null thumbnail comes back as a ThumbnailUrl whose large
     * is "", a null size as 1L, and null strings as "".
     */
    fun mapToApi(attachmentDB: AttachmentDB) =
        ChatAttachment(
            id = attachmentDB.id,
            name = attachmentDB.name ?: "",
            url = attachmentDB.url ?: "",
            size = attachmentDB.size ?: 1L,
            mime = attachmentDB.mime ?: "",
            thumbnail_url = ThumbnailUrl(large = attachmentDB.thumbnailUrl ?: ""),
            localUri = attachmentDB.localUri,
            attachmentStatus = attachmentDB.status
        )

    fun mapToApi(user: UserDb) = UserApi(
        id = user.id,
        type = user.type,
        displayName = user.displayName,
        initials = user.initials,
        photo = user.photo
    )

}
