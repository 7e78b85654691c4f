package com.pelmelio.lfm2.data.local.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.pelmelio.lfm2.domain.models.MessageRole

/**
 * Stored row of a ChatMessage; Room's built-in enum converter keeps role as its name.
 */
@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val role: MessageRole,
    val content: String,
    val thinking: String,
    val timestamp: Long
)
