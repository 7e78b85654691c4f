package com.pelmelio.lfm2.domain.service

import android.content.Context
import android.net.Uri
import com.pelmelio.lfm2.domain.models.DeviceTier
import com.pelmelio.lfm2.domain.models.ModelInfo
import com.pelmelio.lfm2.domain.models.StorageLocation
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages model import, verification, and storage location
 */
class ModelManager(private val context: Context) {

    /**
     * The directory is created once, when the manager is constructed.
     */
    private val modelsDir: File = File(context.filesDir, "models").apply {
        mkdirs()
    }

    /**
     * Import a model from a content URI
     */
    suspend fun importModel(
        uri: Uri,
        verifyManifest: Boolean = true
    ): Result<ModelInfo> = withContext(Dispatchers.IO) {
        try {
            // Copy to a temporary file in the cache directory
            val tempFile = File(context.cacheDir, "import_temp.gguf")
            // A null stream from the resolver skips the copy and returns a failure instead of
            // throwing.
            context.contentResolver.openInputStream(uri)?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return@withContext Result.failure(Exception("Failed to open URI"))

            // Calculate checksum
            val checksum = calculateSHA256(tempFile)

            // Move to models directory
            val finalFile = File(modelsDir, "model_${System.currentTimeMillis()}.gguf")
            tempFile.renameTo(finalFile)

            // Create model info
            val modelInfo = ModelInfo(
                path = finalFile.absolutePath,
                name = finalFile.name,
                sizeBytes = finalFile.length(),
                quantization = "Q4_K_M",
                architecture = "LFM2-2.6B-Exp",
                tier = DeviceTier.TIER_1,
                checksum = checksum,
                isVerified = verifyManifest,
                storageLocation = StorageLocation.INTERNAL
            )

            Result.success(modelInfo)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Verify model integrity against stored checksum
     */
    suspend fun verifyModel(modelInfo: ModelInfo): Boolean = withContext(Dispatchers.IO) {
        try {
            val file = File(modelInfo.path)
            // A missing file counts as failed verification rather than an error.
            if (!file.exists()) return@withContext false

            val currentChecksum = calculateSHA256(file)
            currentChecksum == modelInfo.checksum
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Move model to a different storage location
     */
    suspend fun moveModel(
        modelInfo: ModelInfo,
        targetLocation: StorageLocation
    ): Result<ModelInfo> = withContext(Dispatchers.IO) {
        try {
            val sourceFile = File(modelInfo.path)
            if (!sourceFile.exists()) {
                return@withContext Result.failure(Exception("Source file not found"))
            }

            val targetDir = when (targetLocation) {
                StorageLocation.INTERNAL -> modelsDir
                // Falls back to internal storage when external storage is unavailable
                StorageLocation.SD_CARD -> context.getExternalFilesDir(null) ?: modelsDir
            }

            // The file keeps its name, and any file already at the target path is overwritten.
            // When the target is the source itself (e.g. the fallback to internal storage), the
            // file stays where it is: an overwrite would delete it before copying.
            val targetFile = File(targetDir, sourceFile.name)
            val samePath = targetFile.canonicalPath == sourceFile.canonicalPath
            if (!samePath) sourceFile.copyTo(targetFile, overwrite = true)

            // Verify checksum after the copy; the source is deleted only once the copy matches
            val newChecksum = calculateSHA256(targetFile)
            if (newChecksum != modelInfo.checksum) {
                if (!samePath) targetFile.delete()
                return@withContext Result.failure(Exception("Checksum mismatch after move"))
            }
            if (!samePath) sourceFile.delete()

            // Only the path and location change; the checksum and other fields carry over.
            Result.success(
                modelInfo.copy(
                    path = targetFile.absolutePath,
                    storageLocation = targetLocation
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Delete a model file
     */
    suspend fun deleteModel(modelInfo: ModelInfo): Boolean = withContext(Dispatchers.IO) {
        try {
            // Returns false when the file does not exist or cannot be removed.
            File(modelInfo.path).delete()
        } catch (e: Exception) {
            false
        }
    }

    private fun calculateSHA256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { fis ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // The last read can fill the buffer only partly, so only bytesRead bytes are fed to
            // the digest; -1 marks end of stream.
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Each byte becomes two lower-case hex digits, so a SHA-256 digest is always a
        // 64-character string; stored checksums are compared as plain strings and must use this
        // same format.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
