/*
 * Room access to chat envelopes: lookup by id, an insert that replaces, a full update, and an
 * update of the agent alone.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
internal interface ChatDao {

    /**
     * Returns null when no envelope has the id.
     */
    @Query("SELECT * FROM envelopes WHERE id = :id")
    fun getChatById(id: String): ChatEnvelopeDB?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChat(chat: ChatEnvelopeDB)

    @Update
    fun updateChat(chat: ChatEnvelopeDB)

    /**
     * Changes only the agent column of one envelope.
     */
    @Query("UPDATE envelopes SET agentId = :agentId WHERE id = :chatId")
    fun updateAgentId(agentId: Long, chatId: String)
}
