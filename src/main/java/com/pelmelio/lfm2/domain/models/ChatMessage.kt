package com.pelmelio.lfm2.domain.models

/**
 * The timestamp default is read when the object is built, so copy() keeps the original time.
 */
data class ChatMessage(
    val id: Long = 0,
    val sessionId: Long,
    val role: MessageRole,
    val content: String,
    val thinking: String = "",
    val timestamp: Long = System.currentTimeMillis()
) {
    // Computed property - the response text, which is the content whether or not there is thinking
    val responseContent: String
        get() = content
}
