/*
 * Saves and reads chat users through a DAO, converting API users to database rows before they are
 * stored.
 */
package com.melvinia.beacon.chat.repository

import com.melvinia.beacon.internal.chat.data.local.db.UserDao
import com.melvinia.beacon.internal.chat.data.local.db.UserDb
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi

internal class UserRepository(
    private val userDao: UserDao,
    private val mapper: Mapper
) {
    fun findUser(id: Long): UserDb = userDao.getUserById(id)
    fun saveUser(user: UserApi) {
        // Every save runs the shared mapper first, so the DAO only receives rows.
        userDao.insertUser(mapper.mapToDb(user))
    }
}
