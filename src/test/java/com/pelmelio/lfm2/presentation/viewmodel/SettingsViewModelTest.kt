package com.pelmelio.lfm2.presentation.viewmodel

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pelmelio.lfm2.AppHost
import com.pelmelio.lfm2.clearPreferences
import com.pelmelio.lfm2.data.local.preferences.AppPreferences
import com.pelmelio.lfm2.data.local.preferences.ResponseLength
import com.pelmelio.lfm2.domain.models.DeviceTier
import com.pelmelio.lfm2.domain.models.InferenceConfig
import com.pelmelio.lfm2.domain.service.InferenceServiceConnection
import com.pelmelio.lfm2.idleUntil
import com.pelmelio.lfm2.presentation.ui.screens.LoadFirstModelAction
import com.pelmelio.lfm2.writeGguf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * SettingsViewModel: the inference config's tier → lite → eco → response-length chain, a failed
 * import, and a model moved to the SD card.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    @get:Rule
    val host = AppHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun settings() = SettingsViewModelFactory(app, InferenceServiceConnection())
        .create(SettingsViewModel::class.java)

    @Before
    @After
    fun clear() = clearPreferences(app)

    @Test
    fun configAppliesTierThenLiteThenEcoThenResponseLength() {
        // autoScroll is the last preference loaded, so a stored false shows the load is over and
        // can no longer overwrite the modes set below.
        runBlocking { AppPreferences(app).setAutoScroll(false) }
        val settings = settings()
        idleUntil { settings.inferenceConfig.value != null && !settings.autoScroll.value }
        fun config() = settings.inferenceConfig.value!!.run {
            listOf(maxContextTokens, maxBatchTokens, maxGenTokens, threadCount, yieldFrequency)
        }
        // Robolectric reports no RAM, so the detector gives the lowest tier.
        assertEquals(DeviceTier.TIER_0, settings.capabilities.value!!.tier)
        assertEquals(listOf(512, 64, 100, 1, 5), config())
        settings.setLiteMode(true)
        assertEquals(listOf(256, 48, 40, 1, 5), config())
        // Eco works on the lite config: 48 * 0.9, where eco before lite would give 57 * 0.75.
        settings.setEcoMode(true)
        assertEquals(listOf(256, 43, 40, 1, 2), config())
        settings.setResponseLength(ResponseLength.DETAILED)
        assertEquals(listOf(256, 43, 80, 1, 2), config())
        settings.setLiteMode(false)
        assertEquals(listOf(512, 57, 200, 1, 2), config())
        settings.setEcoMode(false)
        settings.setResponseLength(ResponseLength.STANDARD)
        assertEquals(InferenceConfig.forTier(DeviceTier.TIER_0), settings.inferenceConfig.value)
    }

    @Test
    fun importFromUnopenableUriFails() {
        val settings = settings()
        settings.importModel(Uri.fromFile(File(app.cacheDir, "missing.gguf")))
        idleUntil { settings.modelStatus.value != ModelStatus.IMPORTING }
        assertEquals(ModelStatus.ERROR, settings.modelStatus.value)
        assertNotNull(settings.errorMessage.value)
        assertEquals(0, File(app.filesDir, "models").listFiles()!!.size)
    }

    @Test
    fun modelMovedToSdCardIsFoundLoadedAndDeleted() {
        // ModelManager.moveModel keeps an SD card model in the root of the external files directory.
        val moved = writeGguf(File(app.getExternalFilesDir(null), "moved.gguf"))
        val connection = InferenceServiceConnection()
        connection.onServiceConnected(null, host.service.onBind(null))
        val settings = SettingsViewModelFactory(app, connection).create(SettingsViewModel::class.java)
        idleUntil { settings.inferenceConfig.value != null }
        assertEquals(ModelStatus.READY_TO_LOAD, settings.modelStatus.value)

        LoadFirstModelAction(app, settings)()
        idleUntil { settings.modelStatus.value != ModelStatus.LOADING }
        assertEquals("moved.gguf", settings.loadedModelName.value)
        settings.deleteModelFile()
        idleUntil { settings.modelStatus.value != ModelStatus.LOADED }
        assertEquals(ModelStatus.IDLE, settings.modelStatus.value)
        assertFalse(moved.exists())
    }
}
