package com.pelmelio.lfm2.presentation.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelmelio.lfm2.AppHost
import com.pelmelio.lfm2.clearPreferences
import com.pelmelio.lfm2.data.local.preferences.AppPreferences
import com.pelmelio.lfm2.data.local.preferences.ResponseLength
import com.pelmelio.lfm2.domain.models.InferenceConfig
import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModel
import com.pelmelio.lfm2.writeGguf
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The settings jobs, reached from chat: each setting takes effect where it should, and a model
 * file is imported through the picker, then loaded, unloaded and deleted.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val host = AppHost()
    // Preferences outlive a test in this JVM, so the switches this test turns on start off.
    private val switchesOff = object : ExternalResource() {
        override fun before() = runBlocking {
            AppPreferences(ApplicationProvider.getApplicationContext()).run {
                setHighContrast(false)
                setLiteMode(false)
                setEcoMode(false)
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(switchesOff).around(compose)

    private fun openSettings() {
        compose.onNodeWithText("General chat").performClick()
        compose.onNodeWithText("Settings").performClick()
    }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** The style a text was laid out with, colour included. */
    private fun style(text: String): TextStyle {
        val results = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single().layoutInput.style
    }

    @Test
    fun settingsTakeEffect() {
        openSettings()
        val settings = ViewModelProvider(compose.activity)[SettingsViewModel::class.java]

        // Theme, contrast and font size reach the text on screen.
        tap("Dark")
        assertEquals(darkColorScheme().onSurface, style("Theme").color)
        tap("High contrast")
        assertEquals(Color.White, style("Theme").color)
        tap("Large")
        assertEquals(Typography().bodyLarge.fontSize * 1.15f, style("Theme").fontSize)

        // Response length, lite and eco reach the config the engine is given.
        tap("Brief")
        tap("Lite mode")
        tap("Eco mode")
        compose.waitForViewModel { settings.capabilities.value != null }
        val base = InferenceConfig.forTier(settings.capabilities.value!!.tier)
        assertEquals(
            InferenceConfig.forResponseLength(InferenceConfig.ecoMode(InferenceConfig.liteMode(base)), ResponseLength.BRIEF),
            settings.inferenceConfig.value
        )

        // A quick prompt added here is a chip in chat that fills the field.
        tap("Add prompt")
        compose.onNode(hasSetTextAction()).performTextInput("Summarise this")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Summarise this").performClick()
        compose.onNodeWithTag("message_input").assert(hasText("Summarise this"))
        // The cursor stands after the prompt, so what is typed next follows it.
        compose.onNodeWithTag("message_input").performTextInput(" and more")
        compose.onNodeWithTag("message_input").assert(hasText("Summarise this and more"))
    }

    @Test
    fun languageAppliesAtRestart() {
        val systemLocale = Locale.getDefault()
        val context = ApplicationProvider.getApplicationContext<Context>()
        try {
            openSettings()
            tap("العربية")
            // The choice is stored from the view model, and read again while the activity starts.
            compose.waitForViewModel { runBlocking { AppPreferences(context).locale.first() } == "ar" }
            compose.activityRule.scenario.recreate()

            assertEquals("ar", Locale.getDefault().language)
            assertEquals(View.LAYOUT_DIRECTION_RTL, compose.activity.window.decorView.layoutDirection)
        } finally {
            // Preferences and the default locale outlive a test in this JVM.
            clearPreferences(context)
            Locale.setDefault(systemLocale)
        }
    }

    @Test
    fun importsLoadsUnloadsAndDeletesModel() {
        openSettings()
        val picked = writeGguf(File(compose.activity.cacheDir, "picked.gguf"))

        // The picker is answered with the file, as the system's document picker would.
        tap("Import")
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor("Model imported, not loaded")

        // Importing the same name again, with a read that fails midway, leaves the model as it was.
        val failing = Uri.parse("content://picker/picked.gguf")
        val resolver = shadowOf(compose.activity.application.contentResolver)
        resolver.registerInputStream(failing, object : InputStream() {
            var sent = 0
            override fun read(): Int = if (sent++ < 4) 'G'.code else throw IOException("Read failed")
        })
        tap("Import")
        val retry = activity.nextStartedActivityForResult
        activity.receiveResult(retry.intent, Activity.RESULT_OK, Intent().setData(failing))
        waitFor("Read failed")
        val model = File(compose.activity.filesDir, "models/picked.gguf")
        assertArrayEquals(picked.readBytes(), model.readBytes())

        tap("Load")
        waitFor("Model loaded, ready to chat")
        compose.onNodeWithText("Model: picked.gguf").assertIsDisplayed()

        tap("Unload")
        waitFor("Model imported, not loaded")
        compose.onNodeWithText("Model: picked.gguf").assertDoesNotExist()

        tap("Delete")
        waitFor("No model imported")
        assertFalse(File(compose.activity.filesDir, "models/picked.gguf").exists())
    }
}
