package com.pelmelio.lfm2.domain.service

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pelmelio.lfm2.domain.models.StorageLocation
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * ModelManager: import from a content URI with its SHA-256, verify, move to the SD card and delete.
 */
@RunWith(RobolectricTestRunner::class)
class ModelManagerTest {
    @Test
    fun importsVerifiesMovesAndDeletes() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val bytes = "GGUF".toByteArray() + ByteArray(10_000) { it.toByte() }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val uri = Uri.parse("content://downloads/model.gguf")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        val manager = ModelManager(app)

        val info = manager.importModel(uri).getOrThrow()
        val imported = File(info.path)
        assertEquals(sha256, info.checksum)
        assertEquals(File(app.filesDir, "models"), imported.parentFile)
        assertArrayEquals(bytes, imported.readBytes())
        assertTrue(manager.verifyModel(info))
        imported.appendBytes(byteArrayOf(1))
        assertFalse(manager.verifyModel(info))
        imported.writeBytes(bytes)

        val moved = manager.moveModel(info, StorageLocation.SD_CARD).getOrThrow()
        assertEquals(app.getExternalFilesDir(null), File(moved.path).parentFile)
        assertEquals(StorageLocation.SD_CARD to sha256, moved.storageLocation to moved.checksum)
        assertFalse(imported.exists())
        assertTrue(manager.verifyModel(moved))
        // Moving a model to where it already is keeps it there.
        assertEquals(moved, manager.moveModel(moved, StorageLocation.SD_CARD).getOrThrow())
        assertTrue(manager.verifyModel(moved))
        // A copy that does not match the checksum is dropped, and the source stays.
        assertTrue(manager.moveModel(moved.copy(checksum = "0"), StorageLocation.INTERNAL).isFailure)
        assertTrue(manager.verifyModel(moved))
        assertFalse(imported.exists())

        assertTrue(manager.deleteModel(moved))
        assertFalse(File(moved.path).exists())
        // A missing file fails verification, and there is nothing left to move.
        assertFalse(manager.verifyModel(moved))
        assertTrue(manager.moveModel(moved, StorageLocation.INTERNAL).isFailure)
    }
}
