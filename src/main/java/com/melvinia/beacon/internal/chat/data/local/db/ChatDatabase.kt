/*
 * Room database holding events, attachments, envelopes, unfurled media and users, with converters
 * for time, enum and Uri columns. getInstance hands out one shared instance per process. When the
 * database file is first created, the help bot and system users are inserted on the background
 * executor. reset wipes every table and then inserts the same users again.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        ChatEventDB::class,
        AttachmentDB::class,
        ChatEnvelopeDB::class,
        UnfurledMediaDb::class,
        UserDb::class
    ],
    version = 1,
    exportSchema = true
)
@TypeConverters(
    TimestampConverter::class,
    OffsetDateTimeConverter::class,
    ChatEventTypeConverter::class,
    AuthorTypeConverter::class,
    ChatEventStatusConverter::class,
    ChatAttachmentStatusConverter::class,
    UriConverter::class
)
internal abstract class ChatDatabase : RoomDatabase() {

    /**
     * Room's clearAllTables refuses to run on the main thread, so reset must be called from a
     * background thread. The seed users are inserted again so the help bot and system rows still
     * exist after the wipe.
     */
    fun reset() {
        clearAllTables()
        insertSeedUsers()
    }

    // Seeds the users table with the default users
    private fun insertSeedUsers() {
        userDao().insertAll(listOf(UserDbSamples.helpBot(), UserDbSamples.system()))
    }

    abstract fun eventDao(): ChatEventDao
    abstract fun attachmentDao(): ChatAttachmentDao
    abstract fun envelopeDao(): ChatDao
    abstract fun unfurledMediaDao(): UnfurledMediaDao
    abstract fun userDao(): UserDao

    companion object ChatDatabaseCompanion {

        @Volatile
        private var INSTANCE: ChatDatabase? = null

        fun getInstance(context: Context): ChatDatabase {
            // This is double-checked locking. The @Volatile read skips the lock once the instance
            // exists, and the second check inside synchronized stops two threads from each
            // building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): ChatDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                ChatDatabase::class.java, "chatDB"
            )
                .fallbackToDestructiveMigration()
                .addCallback(ChatDatabaseCallback(context))
                .build()
        }

        private class ChatDatabaseCallback(private val context: Context) :
            RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // Seeding is posted to the background executor because onCreate runs inside Room's
                // opening of the database; it goes through getInstance, which returns the instance
                // once built.
                execute { getInstance(context).insertSeedUsers() }
            }
        }

    }
}
