/*
 * Holds one chat conversation for the UI and streams model replies into it. sendMessage adds the
 * user message and an empty assistant placeholder to the messages flow. A coroutine then builds a
 * role-tagged prompt from a system prompt, chosen by task type and locale, plus the prior
 * conversation, and passes it to the bound inference service. Each streamed token is appended to a
 * running buffer, which parseThinkingAndResponse splits into reasoning and answer text, and the
 * last message is replaced with that split. Repetition detection can stop updates early, and the
 * final result or any error overwrites the last message and clears isGenerating.
 */
package com.pelmelio.lfm2.presentation.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelmelio.lfm2.domain.models.ChatMessage
import com.pelmelio.lfm2.domain.models.MessageRole
import com.pelmelio.lfm2.domain.models.TaskType
import com.pelmelio.lfm2.domain.service.InferenceServiceConnection
import com.pelmelio.lfm2.util.RepetitionDetector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull

class ChatViewModel(
    private val inferenceServiceConnection: InferenceServiceConnection,
    private val settingsViewModel: SettingsViewModel,
    private val context: Context
) : ViewModel() {
    /**
     * This is read when the generation coroutine runs, not when sendMessage is called, and it
     * picks the system prompt for that request.
     */
    private var currentTaskType: TaskType = TaskType.GENERAL_CHAT

    fun setTaskType(taskType: TaskType) {
        currentTaskType = taskType
    }

    /**
     * Splits the accumulated model output into a (thinking, response) pair by trying tag formats
     * in a fixed order. It is called on the whole buffer for every token, so it must cope with
     * partial output. Example: "<think>abc</think>Hello" gives ("abc", "Hello"). While a <think>
     * block is still open, no closed-tag pattern matches. Unless the prefix rule applies, the raw
     * text, opening tag included, is returned as the response until the closing tag arrives.
     */
    private fun parseThinkingAndResponse(fullContent: String): Pair<String, String> {
        // Helper function to extract thinking and response

        // First, try to find explicit <response> tags
        val responsePattern = Regex("<response>(.*?)</response>", RegexOption.DOT_MATCHES_ALL)
        // The lazy group with DOT_MATCHES_ALL takes the first <response> block, even across
        // newlines. find returns null until the closing tag has streamed in.
        val responseMatch = responsePattern.find(fullContent)

        // Try to find <think> tags first (properly closed)
        val thinkPattern = Regex("<think>(.*?)</think>", RegexOption.DOT_MATCHES_ALL)
        val thinkMatch = thinkPattern.find(fullContent)

        val (thinking, rawResponse) = when {
            // Best case: Both explicit <think> and <response> tags exist
            thinkMatch != null && responseMatch != null -> {
                Pair(
                    thinkMatch.groupValues[1].trim(),
                    responseMatch.groupValues[1].trim()
                )
            }
            // Case: Only <think> tags found (properly closed) - extract everything after as response
            thinkMatch != null -> {
                // range.last is the index of the final '>' of </think>, so +1 starts right after
                // it. Any text before <think> is dropped: "pre<think>a</think> b" gives ("a",
                // "b").
                val afterThink = fullContent.substring(thinkMatch.range.last + 1).trim()
                Pair(thinkMatch.groupValues[1].trim(), afterThink)
            }
            // Case: no <think> match - retry with the redacted-tag pattern
            else -> {
                val redactedPattern = Regex("<think>(.*?)</think>", RegexOption.DOT_MATCHES_ALL)
                val redactedMatch = redactedPattern.find(fullContent)

                when {
                    // Found redacted tags together with explicit <response> tags
                    redactedMatch != null && responseMatch != null -> {
                        Pair(
                            redactedMatch.groupValues[1].trim(),
                            responseMatch.groupValues[1].trim()
                        )
                    }
                    // Found redacted tags without explicit response - use text after as response
                    redactedMatch != null -> {
                        val afterThink = fullContent.substring(redactedMatch.range.last + 1).trim()
                        Pair(redactedMatch.groupValues[1].trim(), afterThink)
                    }
                    // Look for <reasoning> alternative tags
                    else -> {
                        val reasoningPattern = Regex("<reasoning>(.*?)</reasoning>", RegexOption.DOT_MATCHES_ALL)
                        val reasoningMatch = reasoningPattern.find(fullContent)

                        when {
                            reasoningMatch != null -> {
                                val thinking = reasoningMatch.groupValues[1].trim()
                                // Thinking comes only from the first <reasoning> block, but
                                // replace removes every such block from the response text.
                                val resp = fullContent.replace(reasoningPattern, "").trim()
                                Pair(thinking, resp)
                            }
                            // Explicit <response> tags only
                            responseMatch != null -> {
                                val resp = responseMatch.groupValues[1].trim()
                                // Everything before <response> becomes thinking, with any tags
                                // stripped: "Plan: greet <response>Hi</response>" gives ("Plan:
                                // greet", "Hi").
                                val beforeResponse = fullContent.substring(0, responseMatch.range.first).trim()
                                val thinking = beforeResponse.replace(Regex("<[^>]*>"), "").trim()
                                Pair(thinking, resp)
                            }
                            // Look for common thinking prefixes
                            else -> {
                                // Matches a case-insensitive "thinking:" or "thought:" up to the
                                // first blank line, or else to the end, since $ here means end of
                                // input. "Thinking: check\n\nAnswer" gives ("check", "Answer").
                                // Until a blank line has streamed, everything after the prefix
                                // counts as thinking and the response is empty.
                                val thinkingPrefixPattern = Regex(
                                    "(?i)(?:thinking|thought):\\s*(.*?)(?=\\n\\n|$)",
                                    RegexOption.DOT_MATCHES_ALL
                                )
                                val prefixMatch = thinkingPrefixPattern.find(fullContent)

                                if (prefixMatch != null) {
                                    val thinking = prefixMatch.groupValues[1].trim()
                                    val resp = fullContent.replace(thinkingPrefixPattern, "").trim()
                                    Pair(thinking, resp)
                                } else {
                                    // No thinking tags found - return entire content as response
                                    Pair("", fullContent)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Repetition detection is applied by the calling functions
        return Pair(thinking, rawResponse)
    }

    /**
     * Reads the system prompt from assets under prompts/. It tries {task}_system_{lang}.txt, then
     * {task}_{lang}.txt, then the English versions of both, then the built-in text. A blank
     * _system_ file falls through to the plain file. A file that fails to open throws into the
     * catch, which moves on to the English pair. When the language is already en, or the locale is
     * null, a failure goes straight to loadDefaultPrompt.
     */
    private suspend fun loadSystemPrompt(taskType: TaskType, locale: String?): String {
        val taskTypeName = when (taskType) {
            TaskType.TRANSLATION -> "translation"
            TaskType.HEALTH -> "health"
            TaskType.FORMS -> "forms"
            TaskType.GENERAL_CHAT -> "general_chat"
        }

        // Extract language code from locale (e.g., "sw" from "sw-ZZ" or "en" from "en-US")
        val languageCode = locale?.take(2) ?: "en"

        // Try to load localized version with _system suffix: {taskType}_system_{lang}.txt
        // e.g., health_system_sw.txt, translation_system_en.txt
        val localizedFileNameWithSystem = "${taskTypeName}_system_$languageCode.txt"
        val localizedFileNameWithoutSystem = "${taskTypeName}_$languageCode.txt"

        return try {
            // Try with _system_ suffix first
            context.assets.open("prompts/$localizedFileNameWithSystem")
                ?.bufferedReader()
                ?.use { it.readText() }
                ?.takeIf { it.isNotBlank() }
                ?: context.assets.open("prompts/$localizedFileNameWithoutSystem")
                    ?.bufferedReader()
                    ?.use { it.readText() }
                ?: loadDefaultPrompt(taskTypeName)
        } catch (_: Exception) {
            // If localized version not found, try English fallback
            if (languageCode != "en") {
                try {
                    context.assets.open("prompts/${taskTypeName}_system_en.txt")
                        ?.bufferedReader()
                        ?.use { it.readText() }
                        ?.takeIf { it.isNotBlank() }
                        ?: context.assets.open("prompts/${taskTypeName}_en.txt")
                            ?.bufferedReader()
                            ?.use { it.readText() }
                        ?: loadDefaultPrompt(taskTypeName)
                } catch (_: Exception) {
                    // Fallback to hardcoded prompt if even English version not found
                    loadDefaultPrompt(taskTypeName)
                }
            } else {
                loadDefaultPrompt(taskTypeName)
            }
        }
    }

    /**
     * Keyed by the name set in loadSystemPrompt. Any other name, including general_chat, gets the
     * generic text.
     */
    private fun loadDefaultPrompt(taskTypeName: String): String {
        return when (taskTypeName) {
            "translation" -> "You are a translation assistant. Translate between languages accurately while preserving meaning and context."
            "health" -> "You are a health information assistant. Provide general health information only. Do not provide diagnoses or medication dosages. Always recommend consulting local healthcare providers for medical concerns."
            "forms" -> "You are a form assistance helper. Help users fill out forms accurately and understand form requirements."
            else -> "You are a helpful assistant. Provide accurate and helpful responses."
        }
    }
    
    /**
     * Holds the whole conversation shown by the UI. Every update assigns a new list instead of
     * mutating the old one, so the StateFlow sees a changed value.
     */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()
    
    /**
     * True from sendMessage until one of the final handlers in its coroutine sets it back to
     * false.
     */
    private val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()
    
    fun sendMessage(text: String, sessionId: Long) {
        val userMessage = ChatMessage(
            sessionId = sessionId,
            role = MessageRole.USER,
            content = text
        )
        // The prompt is built from this snapshot, taken before the empty assistant placeholder is
        // added, so the placeholder never appears in the prompt.
        val currentMessages = _messages.value + userMessage
        _messages.value = currentMessages // Update UI with user message
        _isGenerating.value = true

        // Create initial assistant message placeholder
        val assistantMessage = ChatMessage(
            sessionId = sessionId,
            role = MessageRole.ASSISTANT,
            content = ""
        )
        // The streaming callback and the final handlers rewrite this placeholder, finding it as
        // the last message.
        _messages.value = _messages.value + assistantMessage

        viewModelScope.launch {
            val service = inferenceServiceConnection.binder.value?.getService()
            // firstOrNull takes the first value the flow emits. If the config is null or no
            // service is bound, the error branch at the end runs instead.
            val config = settingsViewModel.inferenceConfig.firstOrNull()
            val locale = settingsViewModel.locale.firstOrNull()

            // Load system prompt based on task type and locale
            val systemPrompt = loadSystemPrompt(currentTaskType, locale)
            
            // Build chat template prompt
            val promptBuilder = StringBuilder()
            // The prompt has a system block, one block per prior message, and an open assistant
            // turn for the model to complete. With one user message "Hi", it holds the system
            // block, a user block with Hi, and an unclosed assistant header.
            promptBuilder.append("<|im_start|>system\n")
            promptBuilder.append(systemPrompt)
            promptBuilder.append("<|im_end|>\n")
            
            currentMessages.forEach { msg ->
                val role = when (msg.role) {
                    // Every role other than ASSISTANT, including any system role, is sent as user.
                    MessageRole.ASSISTANT -> "assistant"
                    else -> "user"
                }
                promptBuilder.append("<|im_start|>").append(role).append("\n")
                promptBuilder.append(msg.content)
                promptBuilder.append("<|im_end|>").append("\n")
            }
            promptBuilder.append("<|im_start|>assistant\n")
            val prompt = promptBuilder.toString()
            
            if (service != null && config != null) {
                var fullContent = ""
                // Once this is set, later tokens are ignored, so fullContent stops growing at the
                // token that triggered truncation.
                var repetitionDetected = false
                try {
                    val result = service.generate(prompt, config) { token ->
                        try {
                            // Skip further processing if repetition detected
                            if (repetitionDetected) return@generate

                            fullContent += token

                            // The whole buffer is parsed again on each token because a tag may
                            // only complete several tokens later.
                            val (thinking, rawResponse) = parseThinkingAndResponse(fullContent)

                            // Check for pathological repetitions in the streaming response
                            if (rawResponse.length > 50) {
                                val repetitionPos = RepetitionDetector.detectRepetition(rawResponse)
                                if (repetitionPos > 0) {
                                    repetitionDetected = true
                                    android.util.Log.w("ChatViewModel", "Detected excessive repetition at position $repetitionPos, truncating response")
                                    // Truncate at repetition point
                                    val truncatedResponse = RepetitionDetector.truncateAtRepetition(rawResponse)
                                    // Update UI immediately with truncated response
                                    val msgs = _messages.value
                                    if (msgs.isNotEmpty()) {
                                        val lastMsg = msgs.last()
                                        if (lastMsg.role == MessageRole.ASSISTANT) {
                                            val updatedMsg = lastMsg.copy(
                                                content = truncatedResponse,
                                                thinking = thinking
                                            )
                                            // Swapping in a copy of the last entry keeps earlier
                                            // messages as they are. The role check avoids
                                            // overwriting a user message if the list no longer
                                            // ends with the assistant entry.
                                            _messages.value = msgs.dropLast(1) + updatedMsg
                                        }
                                    }
                                    return@generate
                                }
                            }

                            // Update UI immediately - only if no repetition detected yet
                            if (!repetitionDetected) {
                                val msgs = _messages.value
                                if (msgs.isNotEmpty()) {
                                    val lastMsg = msgs.last()
                                    if (lastMsg.role == MessageRole.ASSISTANT) {
                                        val updatedMsg = lastMsg.copy(
                                            content = rawResponse,
                                            thinking = thinking
                                        )
                                        _messages.value = msgs.dropLast(1) + updatedMsg
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            // An error while handling one token is logged and swallowed, so later
                            // tokens are still processed.
                            android.util.Log.e("ChatViewModel", "Error updating message with token: ${t.message}", t)
                        }
                    }

                    // Handle final state
                    if (result.isSuccess) {
                        withContext(Dispatchers.Main) {
                            val msgs = _messages.value
                            if (msgs.isNotEmpty()) {
                                val lastMsg = msgs.last()
                                if (lastMsg.role == MessageRole.ASSISTANT) {
                                    // fullContent is parsed again here. If repetition was found,
                                    // the buffer ends at the token that triggered it, so the same
                                    // text is parsed and truncated as during streaming.
                                    val (thinking, rawResponse) = parseThinkingAndResponse(fullContent)

                                    // Apply final repetition detection and truncation
                                    val response = if (rawResponse.length > 50) {
                                        RepetitionDetector.truncateAtRepetition(rawResponse)
                                    } else {
                                        rawResponse
                                    }

                                    val updatedMsg = lastMsg.copy(
                                        content = response,
                                        thinking = thinking
                                    )
                                    _messages.value = msgs.dropLast(1) + updatedMsg
                                }
                            }
                            // isGenerating is cleared here only on success. The failure branch
                            // below clears it separately.
                            _isGenerating.value = false
                        }
                    }

                    result.exceptionOrNull()?.let { e ->
                        android.util.Log.e("ChatViewModel", "Generation failed: ${e.message}", e)
                        withContext(Dispatchers.Main) {
                            val msgs = _messages.value
                            if (msgs.isNotEmpty()) {
                                val lastMsg = msgs.last()
                                // Unlike the success path, there is no role check. Whatever
                                // message is last gets the error text, and any partial reply shown
                                // so far is replaced.
                                val updatedMsg = lastMsg.copy(content = "Error: ${e.message}")
                                _messages.value = msgs.dropLast(1) + updatedMsg
                            }
                            _isGenerating.value = false
                        }
                    }
                } catch (t: Throwable) {
                    // Reached when generate itself throws. Errors inside the token callback are
                    // caught there and never arrive here.
                    android.util.Log.e("ChatViewModel", "Fatal error in generate: ${t.message}", t)
                    withContext(Dispatchers.Main) {
                        _isGenerating.value = false
                        val msgs = _messages.value
                        if (msgs.isNotEmpty()) {
                            val lastMsg = msgs.last()
                            val updatedMsg = lastMsg.copy(content = "Fatal error: ${t.message}")
                            _messages.value = msgs.dropLast(1) + updatedMsg
                        }
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    val msgs = _messages.value
                    if (msgs.isNotEmpty()) {
                        val lastMsg = msgs.last()
                        // Shown when the binder has no service or no config was obtained, and no
                        // generation is attempted.
                        val updatedMsg = lastMsg.copy(content = "Error: Service not connected or config not ready.")
                        _messages.value = msgs.dropLast(1) + updatedMsg
                    }
                    _isGenerating.value = false
                }
            }
        }
    }
}
