package com.pelmelio.lfm2.domain.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelmelio.lfm2.domain.models.DeviceTier
import com.pelmelio.lfm2.domain.models.InferenceConfig
import com.pelmelio.lfm2.idleUntil
import com.pelmelio.lfm2.writeGguf
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The inference service: loads a GGUF-headed file and streams a reply from the engine stand-in;
 * a non-GGUF file and generating without a model fail.
 */
@RunWith(RobolectricTestRunner::class)
class InferenceForegroundServiceTest {
    @Test
    fun loadsGgufAndStreamsReply() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = Robolectric.buildService(InferenceForegroundService::class.java).create().get()
        val prompt = "<|im_start|>user\nhello there world<|im_end|>\n<|im_start|>assistant\n"
        val config = InferenceConfig.forTier(DeviceTier.TIER_0).copy(maxGenTokens = 2)
        val tokens = mutableListOf<String>()
        // Tokens reach the callback on the main thread, so generation runs on another.
        fun generate(): Result<String> {
            val result = CoroutineScope(Dispatchers.IO).async { service.generate(prompt, config) { tokens += it } }
            idleUntil { result.isCompleted }
            return runBlocking { result.await() }
        }

        assertEquals("Model not loaded", generate().exceptionOrNull()?.message)
        val notGguf = File(app.filesDir, "bad.gguf").apply { writeText("not a model") }
        assertTrue(runBlocking { service.loadModel(notGguf.path) }.isFailure)
        assertFalse(service.isModelLoaded.value)
        assertTrue(runBlocking { service.loadModel(writeGguf(File(app.filesDir, "m.gguf")).path) }.isSuccess)
        assertTrue(service.isModelLoaded.value)
        // The stand-in echoes the user turn a word per token, capped by maxGenTokens.
        assertEquals("hello there ", generate().getOrThrow())
        assertEquals(listOf("hello ", "there "), tokens)
    }
}
