/*
 * Each test builds a SettingsViewModel and a ChatViewModel on one InferenceServiceConnection,
 * sends a turn, waits until generation stops and reads the last message. The connected case binds
 * the AppHost service and loads a written model file before any view model is made, so replies
 * pass through the service. The other case leaves the connection unbound and checks the error text
 * that comes back instead.
 */
package com.pelmelio.lfm2.presentation.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelmelio.lfm2.AppHost
import com.pelmelio.lfm2.clearPreferences
import com.pelmelio.lfm2.domain.models.ChatMessage
import com.pelmelio.lfm2.domain.service.InferenceServiceConnection
import com.pelmelio.lfm2.idleUntil
import com.pelmelio.lfm2.writeGguf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * ChatViewModel.sendMessage through the bound service and the engine stand-in, which echoes the
 * user's turn: thinking/response parsing, repetition truncation, and the unbound-service error.
 */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    @get:Rule
    val host = AppHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // The default preferences give the tier's own config.
    @Before
    fun clear() = clearPreferences(app)

    /**
     * The settings view model is idled until its inferenceConfig is non-null before it is handed
     * to the chat view model, so an unready config is not why a reply fails.
     */
    private fun chat(connection: InferenceServiceConnection): ChatViewModel {
        val settings = SettingsViewModelFactory(app, connection).create(SettingsViewModel::class.java)
        idleUntil { settings.inferenceConfig.value != null }
        return ChatViewModelFactory(connection, settings, app).create(ChatViewModel::class.java)
    }

    /**
     * Waits for isGenerating to turn false, then takes the newest message as the reply.
     */
    private fun ChatViewModel.reply(text: String): ChatMessage {
        sendMessage(text, 1)
        idleUntil { !isGenerating.value }
        return messages.value.last()
    }

    @Test
    fun repliesSplitThinkingAndCutRepetition() {
        val connection = InferenceServiceConnection()
        // Calls onServiceConnected directly with the binder from onBind, without going through
        // bindService.
        connection.onServiceConnected(null, host.service.onBind(null))
        val model = writeGguf(File(app.filesDir, "models/m.gguf"))
        // loadModel suspends, so it runs under runBlocking, and its Result must succeed before any
        // turn is sent.
        assertTrue(runBlocking { host.service.loadModel(model.path) }.isSuccess)
        val chat = chat(connection)
        fun check(text: String, thinking: String, content: String) {
            val message = chat.reply(text)
            assertEquals(thinking to content, message.thinking to message.content)
        }
        // Plain text leaves thinking empty, while a think tag, a reasoning tag or a "Thought:"
        // line ended by a blank line moves its text into thinking and trims the rest.
        check("Hello there", "", "Hello there")
        check("<think>plan</think> answer", "plan", "answer")
        check("<reasoning>why</reasoning> because", "why", "because")
        check("Thought: x\n\ny", "x", "y")
        // Cut where the repetition starts, but never below the first 50 characters.
        val repeated = "Well, " + "la ".repeat(30)
        // repeated is 6 + 90 = 96 characters with the loop starting at once, so the reply keeps
        // the first 50, ending in "la".
        check(repeated, "", repeated.substring(0, 50).trim())
        // A loop that starts well into the reply is cut 10 characters before it.
        val looping = "An ordinary opening sentence comes first and runs past fifty characters. " +
            "Then I said " + "yes no ".repeat(6)
        // The cut falls ten characters before the first "yes", and the result is trimmed.
        check(looping, "", looping.substring(0, looping.indexOf("yes") - 10).trim())
    }

    @Test
    fun unboundServiceGivesError() {
        // The settings still become ready here, so only the unbound connection explains the error.
        val chat = chat(InferenceServiceConnection())
        assertEquals("Error: Service not connected or config not ready.", chat.reply("Hi").content)
    }
}
