/*
 * Holds one chat session; id defaults to 0 and createdAt to creation time.
 */
package com.pelmelio.lfm2.domain.models

data class ChatSession(
    val id: Long = 0,
    val title: String,
    val taskType: TaskType,
    val createdAt: Long = System.currentTimeMillis()
)
