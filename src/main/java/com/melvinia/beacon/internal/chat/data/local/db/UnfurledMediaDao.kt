/*
 * Room insert for link previews; a row with an existing id replaces it.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
internal interface UnfurledMediaDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(unfurledMedia: UnfurledMediaDb)
}
