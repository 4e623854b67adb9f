/*
 * Writes to the attachments table by attachment id: a new row is inserted once, and later only its
 * status or local file location changes, or the row is deleted.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.net.Uri
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus

@Dao
internal interface ChatAttachmentDao {

    /**
     * ABORT makes inserting an id that already exists throw instead of overwriting the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(attachment: AttachmentDB)

    /**
     * If the caller passes no status, recording a local Uri also marks the attachment Finished.
     */
    @Query("UPDATE attachments SET localUri = :localUri, status = :status WHERE id = :attachmentId")
    fun updateLocalUri(
        attachmentId: String,
        localUri: Uri?,
        status: ChatAttachmentStatus = ChatAttachmentStatus.Finished
    )

    @Query("UPDATE attachments SET status = :status WHERE id = :attachmentId")
    fun updateStatus(attachmentId: String, status: ChatAttachmentStatus)

    @Query("DELETE FROM attachments WHERE id = :attachmentId")
    fun delete(attachmentId: String)

}
