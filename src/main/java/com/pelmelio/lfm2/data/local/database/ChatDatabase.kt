package com.pelmelio.lfm2.data.local.database

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Chat sessions and their messages. Room generates the implementation; there are no DAOs yet.
 */
@Database(
    entities = [ChatSessionEntity::class, ChatMessageEntity::class],
    version = 1,
    exportSchema = false
)
abstract class ChatDatabase : RoomDatabase()
