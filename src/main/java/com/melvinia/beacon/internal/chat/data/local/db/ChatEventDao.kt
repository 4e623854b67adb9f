/*
 * DAO for chat events. Reads return EventFull rows, where Room joins each event with its author
 * and the attachments and unfurled media that point at it. Writes cover insert-or-update, in-place
 * replacement (including a change of id), and updates to one field at a time. The status and
 * author queries support upload retry and message counting.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Relation
import androidx.room.Transaction
import androidx.room.Update
import com.melvinia.beacon.internal.chat.extensions.nowUTC
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import org.threeten.bp.OffsetDateTime
import timber.log.Timber

@Dao
internal interface ChatEventDao {

    @Transaction
    @Query("SELECT * FROM events ORDER BY createdAt DESC")
    fun observeFullEvents(): LiveData<List<EventFull>>

    @Transaction
    @Query("SELECT * FROM events WHERE id = :eventId")
    fun getFullEvent(eventId: String): EventFull

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertEvent(event: ChatEventDB)

    @Delete
    fun deleteEvent(event: ChatEventDB)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateEvent(event: ChatEventDB)

    /**
     * Upserts by catching the ABORT failure. If a row with id "e1" already exists, inserting "e1"
     * throws SQLiteConstraintException, and updateEvent then overwrites the existing row, matched
     * by primary key, with every field of entity.
     */
    fun insertOrUpdate(entity: ChatEventDB) {
        try {
            insertEvent(entity)
        } catch (e: SQLiteConstraintException) {
            Timber.d("Updating $entity")
            updateEvent(entity)
        }
    }

    /**
     * Rewrites the matching row in place, including its primary key. Because of AttachmentDB's
     * onUpdate CASCADE, attachments follow the new id. isTypingEvent defaults to true, so callers
     * replacing a row with something other than a typing event must pass false.
     */
    @Query("UPDATE events SET body = :body, updatedAt = :updatedAt, type = :type, status = :status, id = :id, isUpdatingATypingEvent = :isTypingEvent WHERE id = :eventId")
    fun replaceEvent(
        eventId: String,
        body: String,
        updatedAt: OffsetDateTime,
        type: ChatEventType,
        status: ChatEventStatus,
        id: String,
        isTypingEvent: Boolean = true
    )

    /**
     * Returns the number of rows changed: 0 if no event has eventId, otherwise 1, since id is the
     * primary key.
     */
    @Query("UPDATE events SET authorId = :authorId WHERE id = :eventId")
    fun updateAuthorId(eventId: String, authorId: Long): Int

    @Query("UPDATE events SET updatedAt = :lastModified WHERE id = :eventId")
    fun updateLastModified(eventId: String, lastModified: OffsetDateTime = nowUTC())

    @Query("DELETE FROM events")
    fun deleteAll()

    @Query("SELECT * FROM events WHERE status = :status")
    fun getEventsByStatus(status: ChatEventStatus): List<ChatEventDB>

    @Query("UPDATE events SET status = :status WHERE id = :eventId")
    fun updateStatus(eventId: String, status: ChatEventStatus): Int

    @Query("DELETE FROM events WHERE id = :eventId")
    fun deleteEventById(eventId: String)

    /**
     * Does the same delete as deleteEventById but returns the count, which is 0 or 1. Attachments
     * of the deleted event are removed by the foreign key cascade.
     */
    @Query("DELETE FROM events WHERE id = :eventId")
    fun deleteEventsFor(eventId: String): Int

    /**
     * Because id is the primary key, the result is 0 or 1, so callers can use it as an existence
     * test.
     */
    @Query("SELECT COUNT(*) FROM events WHERE id = :eventId")
    fun countEvents(eventId: String): Int

    /**
     * Counts sent or received messages whose author is not the help bot. A row with a null
     * authorId fails the != test in SQL, so it is never counted.
     */
    @Query(
        """
        SELECT COUNT(*) FROM events
        WHERE type = :type
          AND status IN (:receivedStatus, :sentStatus)
          AND authorId != :helpBotId
    """
    )
    /**
     * With the defaults, a sent message from user 7 counts, while a received message from the help
     * bot, a message still uploading, and any event that is not a message do not.
     */
    fun countSentOrReceivedMessagesNotFromHelpBot(
        type: ChatEventType = ChatEventType.message,
        receivedStatus: ChatEventStatus = ChatEventStatus.received,
        sentStatus: ChatEventStatus = ChatEventStatus.sent,
        helpBotId: Long = UserDbSamples.HELP_BOT_ID
    ): Int

    /**
     * author is null for a row with no authorId or one that matches no user.
     */
    data class EventFull(
        @Embedded val event: ChatEventDB,
        @Relation(
            parentColumn = "authorId",
            entityColumn = "id"
        ) val author: UserDb?
    ) {
        /**
         * Room fills these lateinit lists after it builds the object and gives an empty list when
         * no rows match. Reading them on an EventFull built by hand throws
         * UninitializedPropertyAccessException.
         */
        @Relation(
            entity = AttachmentDB::class,
            parentColumn = "id",
            entityColumn = "eventId"
        )
        lateinit var attachments: List<AttachmentDB>

        @Relation(
            entity = UnfurledMediaDb::class,
            parentColumn = "id",
            entityColumn = "eventId"
        )
        lateinit var unfurledMedia: List<UnfurledMediaDb>
    }
}
