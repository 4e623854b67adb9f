/*
 * Room stores Uri values as their string form; null stays null both ways.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.net.Uri
import androidx.room.TypeConverter

internal class UriConverter {
    @TypeConverter
    fun toUri(value: String?) = value?.let { Uri.parse(it) }

    @TypeConverter
    fun fromUri(value: Uri?) = value?.toString()
}
