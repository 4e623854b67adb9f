/*
 * Room stores AuthorType columns as the enum constant's name and reads them back with enumValueOf,
 * which throws IllegalArgumentException for a name that matches no constant.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.chat.model.AuthorType

internal class AuthorTypeConverter {
    @TypeConverter
    fun toAuthorType(value: String) = enumValueOf<AuthorType>(value)

    @TypeConverter
    fun fromAuthorType(value: AuthorType) = value.name
}
