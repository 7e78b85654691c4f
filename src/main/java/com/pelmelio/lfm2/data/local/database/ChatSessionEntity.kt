package com.pelmelio.lfm2.data.local.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.pelmelio.lfm2.domain.models.TaskType

/**
 * Stored row of a ChatSession; Room's built-in enum converter keeps taskType as its name.
 */
@Entity(tableName = "chat_sessions")
data class ChatSessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val taskType: TaskType,
    val createdAt: Long
)
