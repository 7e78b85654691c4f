package com.pelmelio.lfm2.presentation.ui

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelmelio.lfm2.AppHost
import com.pelmelio.lfm2.domain.models.MessageRole
import com.pelmelio.lfm2.presentation.viewmodel.ChatViewModel
import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModel
import com.pelmelio.lfm2.writeGguf
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Waits for a condition on a view model. waitForIdle runs what background work posted to the
 * main thread, which waitUntil alone does not do here.
 */
internal fun ComposeTestRule.waitForViewModel(condition: () -> Boolean) =
    waitUntil(30_000) { waitForIdle(); condition() }

/**
 * The chat job: with a model in place at start, the user picks a task, reaches chat, sends a
 * message and sees the engine's reply arrive.
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobTest {
    private val host = AppHost()
    // The model file the app loads by itself at start.
    private val model = object : ExternalResource() {
        override fun before() {
            val filesDir = ApplicationProvider.getApplicationContext<Context>().filesDir
            writeGguf(File(filesDir, "models/LFM2-2.6B-Exp.gguf"))
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(model).around(compose)

    /** Waits for the model loaded at start, then picks a task and waits for the config. */
    private fun openChat() {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Model loaded, ready to chat").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Model: LFM2-2.6B-Exp.gguf").assertIsDisplayed()
        compose.onNodeWithText("Translation").performClick()
        // A message sent before the device tier is known gets no config, so wait for it.
        val settings = ViewModelProvider(compose.activity)[SettingsViewModel::class.java]
        compose.waitForViewModel { settings.inferenceConfig.value != null }
    }

    /** Sends text and waits until the reply, the stand-in's echo of it, is done. */
    private fun send(text: String) {
        compose.onNodeWithTag("message_input").performTextInput(text)
        compose.onNodeWithTag("send_button").performClick()
        val chat = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
        compose.waitForViewModel {
            val last = chat.messages.value.last()
            last.role == MessageRole.ASSISTANT && last.content.trim() == text && !chat.isGenerating.value
        }
    }

    /** Picks a layout density in settings and comes back to chat. */
    private fun chooseDensity(name: String) {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText(name).performScrollTo().performClick()
        compose.onNodeWithText("Back").performClick()
    }

    /** The space between the user's message card and the assistant's reply card below it. */
    private fun gapBetweenCards(): Dp =
        compose.onNodeWithText("Assistant").onParent().getBoundsInRoot().top -
            compose.onNodeWithText("You").onParent().getBoundsInRoot().bottom

    @Test
    fun sendsMessageAndShowsReply() {
        openChat()

        compose.onNodeWithTag("send_button").assertIsNotEnabled()
        compose.onNodeWithTag("message_input").performTextInput("Bonjour mes amis")
        compose.onNodeWithTag("send_button").performClick()
        // The field is cleared, so Send is off again.
        compose.onNodeWithTag("send_button").assertIsNotEnabled()
        // The stand-in echoes the user's words, so the reply is a second node with the same text.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Bonjour mes amis").fetchSemanticsNodes().size == 2
        }
        compose.onNodeWithText("You").assertIsDisplayed()
        compose.onNodeWithText("Assistant").assertIsDisplayed()
    }

    @Test
    fun layoutDensityAndAutoScroll() {
        openChat()
        send("First message")
        // Comfortable, the default, is chosen last, so the stored density is left as it was.
        chooseDensity("Compact")
        val compact = gapBetweenCards()
        chooseDensity("Comfortable")
        assertTrue("$compact", compact < gapBetweenCards())

        // Auto-scroll is on by default: once the list overflows, the newest reply is in view.
        repeat(3) { send("Message $it") }
        compose.onAllNodesWithText("Message 2")[1].assertIsDisplayed()
    }
}
