/*
 * Splits a chat history into the most recent turns, kept verbatim, and a text summary of the older
 * turns, then pairs them with a fixed instruction text chosen by task type. compact takes the tail
 * of the list and passes everything before it to extractKeyInformation, which scans only user
 * messages for capitalized words and, for forms, for key-value pairs. The summary lines and the
 * instruction text are plain strings, and the result is one CompactedContext.
 */
package com.pelmelio.lfm2.domain.service

import com.pelmelio.lfm2.domain.models.ChatMessage
import com.pelmelio.lfm2.domain.models.MessageRole
import com.pelmelio.lfm2.domain.models.TaskType

class ContextCompactor {

    data class CompactedContext(
        val summary: String,
        val recentTurns: List<ChatMessage>,
        val taskInstructions: String
    )

    fun compact(
        messages: List<ChatMessage>,
        taskType: TaskType,
        keepRecentTurns: Int = 5
    ): CompactedContext {
        /**
         * takeLast and dropLast both throw on a negative keepRecentTurns; with 8 messages and the
         * default 5, messages 4 to 8 stay verbatim and 1 to 3 are summarized, while with 5 or
         * fewer messages everything is recent and the summary is empty.
         */
        val recentTurns = messages.takeLast(keepRecentTurns)
        val olderMessages = messages.dropLast(keepRecentTurns)

        val summary = extractKeyInformation(olderMessages, taskType)
        val taskInstructions = getTaskInstructions(taskType)

        return CompactedContext(
            summary = summary,
            recentTurns = recentTurns,
            taskInstructions = taskInstructions
        )
    }

    private fun extractKeyInformation(
        messages: List<ChatMessage>,
        taskType: TaskType
    ): String {
        val keyFacts = mutableListOf<String>()
        val entities = mutableSetOf<String>()
        val formFields = mutableMapOf<String, String>()

        for (message in messages) {
            // Assistant and other roles are never mined, so only what the user typed reaches the
            // summary.
            if (message.role == MessageRole.USER) {
                extractEntities(message.content, entities)

                // Task-specific extraction
                if (taskType == TaskType.FORMS) {
                    extractFormFields(message.content, formFields)
                }
            }
        }

        val summaryParts = mutableListOf<String>()

        if (keyFacts.isNotEmpty()) {
            summaryParts.add("Key facts: ${keyFacts.joinToString("; ")}")
        }

        // Entities sit in an insertion-ordered set, so a word repeated across messages is listed
        // once, in order of first appearance.
        if (entities.isNotEmpty()) {
            summaryParts.add("Mentioned: ${entities.joinToString(", ")}")
        }

        if (formFields.isNotEmpty()) {
            summaryParts.add("Form data: ${formFields.entries.joinToString("; ") { "${it.key}=${it.value}" }}")
        }

        // Returns an empty string when no part was found.
        return summaryParts.joinToString("\n")
    }

    private fun extractEntities(text: String, entities: MutableSet<String>) {
        // Simple entity extraction: capitalized words longer than two characters
        val words = text.split(Regex("\\s+"))
        for (word in words) {
            // Splitting only on whitespace keeps punctuation, so "Paris," is stored apart from
            // "Paris", and two-letter words such as "Al" are skipped.
            if (word.length > 2 && word[0].isUpperCase()) {
                entities.add(word)
            }
        }
    }

    private fun extractFormFields(text: String, formFields: MutableMap<String, String>) {
        // Extract key-value pairs for form filling
        val patterns = listOf(
            Regex("(\\w+)\\s*[:=]\\s*(\\w+)"),
            Regex("(\\w+)\\s+is\\s+(\\w+)")
        )

        // Both patterns write into one map, so a repeated key keeps its last match: "name: Ana"
        // gives name=Ana, then "name is Bo" overwrites it with Bo; values stop at the first
        // non-word character.
        for (pattern in patterns) {
            val matches = pattern.findAll(text)
            for (match in matches) {
                val key = match.groupValues[1]
                val value = match.groupValues[2]
                formFields[key] = value
            }
        }
    }

    private fun getTaskInstructions(taskType: TaskType): String {
        // The when has no else branch, so every TaskType needs its own branch here.
        return when (taskType) {
            TaskType.HEALTH -> "You are a health information assistant. \n" +
                "Provide general health information only. \n" +
                "Do not provide diagnoses or medication dosages.\n" +
                "Always recommend consulting local healthcare providers."

            TaskType.TRANSLATION -> "You are a translation assistant.\n" +
                "Translate between languages accurately.\n" +
                "Preserve meaning and context."

            TaskType.FORMS -> "You are a form assistance helper.\n" +
                "Help users fill out forms accurately.\n" +
                "Explain any unclear fields."

            TaskType.GENERAL_CHAT -> "You are a helpful assistant.\n" +
                "Provide accurate and helpful responses."
        }
    }
}
