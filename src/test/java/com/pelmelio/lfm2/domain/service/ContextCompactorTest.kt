/*
 * Feeds ContextCompactor three older messages plus five recent turns. It checks which messages
 * land in recentTurns and how the summary is built for FORMS, HEALTH and an input with no older
 * messages.
 */
package com.pelmelio.lfm2.domain.service

import com.pelmelio.lfm2.domain.models.ChatMessage
import com.pelmelio.lfm2.domain.models.MessageRole
import com.pelmelio.lfm2.domain.models.TaskType
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * ContextCompactor: keeps the recent turns and summarises older user messages, with form fields
 * for FORMS.
 */
class ContextCompactorTest {
    @Test
    fun keepsRecentTurnsAndSummarisesOlderUserMessages() {
        fun message(role: MessageRole, text: String) = ChatMessage(sessionId = 1, role = role, content = text)
        val older = listOf(
            message(MessageRole.USER, "name: Amina lives in Nairobi"),
            message(MessageRole.ASSISTANT, "Thanks, Kenya is lovely"),
            message(MessageRole.USER, "my age is 30")
        )
        // Odd numbers become USER and even ones ASSISTANT, giving user, assistant, user,
        // assistant, user. recentTurns must equal exactly these five, so the three older messages
        // fall outside it.
        val recent = (1..5).map { message(if (it % 2 == 1) MessageRole.USER else MessageRole.ASSISTANT, "turn $it") }
        val compactor = ContextCompactor()

        val forms = compactor.compact(older + recent, TaskType.FORMS)
        assertEquals(recent, forms.recentTurns)
        // The assistant's "Thanks," "Kenya" and "Kenya is lovely" are left out.
        assertEquals("Mentioned: Amina, Nairobi\nForm data: name=Amina; age=30", forms.summary)
        // HEALTH gets only the Mentioned line; the Form data line appears only for FORMS.
        assertEquals("Mentioned: Amina, Nairobi", compactor.compact(older + recent, TaskType.HEALTH).summary)
        // With no messages before the recent turns there is nothing to summarise, so the summary
        // is empty even for FORMS.
        assertEquals("", compactor.compact(recent, TaskType.FORMS).summary)
    }
}
