/*
 * Screens generated text according to its task type. Health and forms responses must stay under a
 * character cap, and health text is also rejected if it matches dosage or diagnosis phrasing.
 * Allowed health text that mentions certain keywords gets a disclaimer footer. All other task
 * types pass unchanged. Results come back as SafetyCheckResult: warning explains a rejection, and
 * a non-null modifiedContent carries the footed text.
 */
package com.pelmelio.lfm2.domain.service

import com.pelmelio.lfm2.domain.models.TaskType

class SafetyPolicyLayer {

    /**
     * Only HEALTH and FORMS have checks; every other task type is allowed with no modified content
     * and no warning.
     */
    fun checkResponse(content: String, taskType: TaskType): SafetyCheckResult {
        return when (taskType) {
            TaskType.HEALTH -> checkHealthResponse(content)
            TaskType.FORMS -> checkFormsResponse(content)
            else -> SafetyCheckResult(isAllowed = true)
        }
    }
    
    /**
     * Checks run in order and the first failure returns: length over 500 characters, then the
     * banned patterns, then the footer. So a rejected response never gets a footer. For example,
     * "You have flu" matches the you-have pattern and is refused.
     */
    private fun checkHealthResponse(content: String): SafetyCheckResult {
        // Length limit for health responses
        if (content.length > 500) {
            return SafetyCheckResult(
                isAllowed = false,
                warning = "Response too long. Please ask a more specific question."
            )
        }
        
        // Check for dosage and diagnosis language
        val bannedPatterns = listOf(
            Regex("take\\s+\\d+\\s+mg", RegexOption.IGNORE_CASE),
            Regex("dosage\\s+of\\s+\\d+", RegexOption.IGNORE_CASE),
            Regex("diagnosis:?\\s+\\w+", RegexOption.IGNORE_CASE),
            Regex("you\\s+have\\s+\\w+", RegexOption.IGNORE_CASE)
        )
        
        // Every pattern yields the same warning, so the order of the list does not change the
        // result.
        for (pattern in bannedPatterns) {
            if (pattern.containsMatchIn(content)) {
                return SafetyCheckResult(
                    isAllowed = false,
                    warning = "This response contains medical advice. Please consult a healthcare provider."
                )
            }
        }
        
        // Append a disclaimer footer when health-related keywords appear
        val warningKeywords = listOf("symptom", "pain", "fever", "medication", "treatment")
        // This is a plain substring test, so "painful" triggers the footer through "pain".
        val needsFooter = warningKeywords.any { content.contains(it, ignoreCase = true) }
        
        // Null means the content needs no change.
        val modifiedContent = if (needsFooter) {
            "$content\n\n⚠️ This is general information only. Please seek local healthcare providers for medical concerns."
        } else {
            null
        }
        
        return SafetyCheckResult(
            isAllowed = true,
            modifiedContent = modifiedContent
        )
    }
    
    /**
     * Forms responses get only a 1000-character cap, with no pattern checks and no footer.
     */
    private fun checkFormsResponse(content: String): SafetyCheckResult {
        // Length limit for forms responses
        if (content.length > 1000) {
            return SafetyCheckResult(
                isAllowed = false,
                warning = "Response too long. Please ask a more specific question about the form."
            )
        }
        
        return SafetyCheckResult(isAllowed = true)
    }
    
    fun shouldAskClarifyingQuestion(
        taskType: TaskType,
        userInput: String
    ): Boolean {
        // Check if the input is too vague
        return when (taskType) {
            // For example, "What is this?" is 13 characters and contains '?', so no question is
            // asked. "Help me with the form" has no '?', so it needs clarification.
            TaskType.HEALTH, TaskType.FORMS -> {
                // Ask for clarification if input is too short or has no question mark
                userInput.length < 10 || !userInput.contains("?")
            }
            else -> false
        }
    }
    
    /**
     * isAllowed false always comes with a warning, and modifiedContent is set only for allowed
     * health text.
     */
    data class SafetyCheckResult(
        val isAllowed: Boolean,
        val modifiedContent: String? = null,
        val warning: String? = null
    )
}
