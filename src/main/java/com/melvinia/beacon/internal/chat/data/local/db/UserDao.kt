/*
 * Room access to chat participants: inserts that replace by id, one at a time or in bulk, and
 * lookup by id.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface UserDao {

    /**
     * A user already stored under the same id is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(users: List<UserDb>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUser(user: UserDb)

    @Query("SELECT * FROM users WHERE id = :id")
    fun getUserById(id: Long): UserDb
}
