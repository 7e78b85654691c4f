/*
 * Checks SafetyPolicyLayer.checkResponse for every task and shouldAskClarifyingQuestion on a few
 * inputs. HEALTH responses are length-limited, rejected on dosage or diagnosis wording, and may
 * come back with a footer. FORMS responses are checked only for length. TRANSLATION and
 * GENERAL_CHAT pass anything.
 */
package com.pelmelio.lfm2.domain.service

import com.pelmelio.lfm2.domain.models.TaskType
import com.pelmelio.lfm2.domain.service.SafetyPolicyLayer.SafetyCheckResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * SafetyPolicyLayer: health length, banned patterns and footer; forms length; other tasks pass;
 * when to ask a clarifying question.
 */
class SafetyPolicyLayerTest {
    @Test
    fun checksHealthAndFormsOnly() {
        val layer = SafetyPolicyLayer()
        val medical = "This response contains medical advice. Please consult a healthcare provider."
        // 500 characters is allowed for HEALTH. "Take 20 mg. " is 12 characters, so repeated 50
        // times it gives 600, which gets the length warning rather than the medical one.
        assertTrue(layer.checkResponse("a".repeat(500), TaskType.HEALTH).isAllowed)
        // Length is checked before the patterns.
        assertEquals(
            SafetyCheckResult(false, warning = "Response too long. Please ask a more specific question."),
            layer.checkResponse("Take 20 mg. ".repeat(50), TaskType.HEALTH)
        )
        // Each text must be rejected with the same medical warning.
        for (text in listOf("Take 20 mg daily", "A dosage of 5 pills", "Diagnosis: flu", "you have malaria")) {
            assertEquals(SafetyCheckResult(false, warning = medical), layer.checkResponse(text, TaskType.HEALTH))
        }
        // This text comes back with the footer appended after a blank line, while "Drink water."
        // below returns only SafetyCheckResult(true), with no modified content.
        assertEquals(
            "Rest eases a fever.\n\n⚠️ This is general information only. Please seek local healthcare providers for medical concerns.",
            layer.checkResponse("Rest eases a fever.", TaskType.HEALTH).modifiedContent
        )
        assertEquals(SafetyCheckResult(true), layer.checkResponse("Drink water.", TaskType.HEALTH))

        // 1000 characters passes and 1001 fails, so the FORMS limit includes 1000.
        assertTrue(layer.checkResponse("f".repeat(1000), TaskType.FORMS).isAllowed)
        assertEquals(
            SafetyCheckResult(false, warning = "Response too long. Please ask a more specific question about the form."),
            layer.checkResponse("f".repeat(1001), TaskType.FORMS)
        )
        for (task in listOf(TaskType.TRANSLATION, TaskType.GENERAL_CHAT)) {
            // 1200 characters of dosage wording still passes for these tasks.
            assertEquals(SafetyCheckResult(true), layer.checkResponse("Take 20 mg. ".repeat(100), task))
        }

        // Short or vague HEALTH and FORMS requests call for a clarifying question. A fuller
        // question does not, and neither does GENERAL_CHAT input here.
        assertTrue(layer.shouldAskClarifyingQuestion(TaskType.HEALTH, "Help?"))
        assertTrue(layer.shouldAskClarifyingQuestion(TaskType.FORMS, "Explain this form"))
        assertFalse(layer.shouldAskClarifyingQuestion(TaskType.HEALTH, "What helps a cough?"))
        assertFalse(layer.shouldAskClarifyingQuestion(TaskType.GENERAL_CHAT, "Hi"))
    }
}
