/*
 * Copies a user-chosen content URI into a "models" directory in app-specific storage, picking
 * internal or external app storage by comparing the provider-reported size with usable space.
 * importModel drives the flow: the two cursor helpers supply size and display name,
 * toPlainFileName cuts the name to a last path segment, a second space check rejects files that
 * will not fit, and the bytes stream into a ".part" file that is renamed onto the final name.
 * Every failure path deletes the partial file and surfaces as an IOException. The work runs on
 * Dispatchers.IO, so callers may invoke it from any coroutine.
 */
package com.pelmelio.lfm2.domain.usecases

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Use case for importing model files into the app's storage
 */
class ImportModelUseCase(
    private val context: Context
) {
    companion object {
        private const val TAG = "ImportModelUseCase"
    }

    /**
     * Gets filename from URI using ContentResolver
     */
    private fun getFileName(uri: Uri): String? {
        return try {
            // A null projection returns all columns, use closes the cursor, and only the first row
            // is read; a null cursor, an empty result or a missing DISPLAY_NAME column all yield
            // null.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index != -1) {
                        cursor.getString(index).also { name ->
                            Log.d(TAG, "Got filename from cursor: $name")
                        }
                    } else null
                } else null
            }
        } catch (e: Exception) {
            // Any provider error is treated as an unknown name, so importModel falls back to the
            // URI path or the default name.
            Log.w(TAG, "Failed to get filename from cursor", e)
            null
        }
    }

    /**
     * Reduces a provided name to its last path segment, or null if nothing usable remains
     */
    private fun toPlainFileName(name: String): String? {
        // For example "a/b/model.gguf" becomes "model.gguf", and a name without a slash is
        // returned whole; "", "." and ".." are rejected because joined with modelsDir they would
        // point at the directory itself or its parent.
        val baseName = name.substringAfterLast('/')
        return if (baseName.isEmpty() || baseName == "." || baseName == "..") null else baseName
    }

    /**
     * Gets file size from URI using ContentResolver
     */
    private fun getFileSize(uri: Uri): Long? {
        return try {
            // This is a separate query from the name lookup, with the same null handling when the
            // SIZE column or row is missing.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (index != -1) {
                        cursor.getLong(index).also { size ->
                            Log.d(TAG, "Got file size from cursor: $size bytes")
                        }
                    } else null
                } else null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get file size from cursor", e)
            null
        }
    }

    /**
     * Imports a model file from the given URI into the app's models directory
     * @param uri The content URI of the selected file
     */
    suspend fun importModel(uri: Uri): Unit = withContext(Dispatchers.IO) {
        Log.d(TAG, "Starting model import from URI: $uri")

        // Get file size from URI
        val fileSize = getFileSize(uri)

        // Determine which storage to use based on file size
        val internalFilesDir = File(context.filesDir, "models")
        // getExternalFilesDir returns null when shared storage is unavailable.
        val externalFilesDir = context.getExternalFilesDir("models")

        // Check available space in both locations
        val internalAvailable = internalFilesDir.usableSpace
        // A missing external directory counts as zero bytes, so the external branch below can
        // never be chosen for it.
        val externalAvailable = externalFilesDir?.usableSpace ?: 0L

        Log.d(TAG, "Internal storage available: ${internalAvailable / (1024 * 1024)} MB")
        Log.d(TAG, "External storage available: ${externalAvailable / (1024 * 1024)} MB")

        // Select storage location
        val modelsDir = when {
            // Example: a 3000 MB file with 2000 MB internal and 5000 MB external free selects
            // external storage.
            fileSize != null && fileSize > internalAvailable && fileSize <= externalAvailable && externalAvailable > 0 -> {
                Log.d(TAG, "Using external storage (internal insufficient)")
                externalFilesDir?.apply { mkdirs() } ?: internalFilesDir.apply { mkdirs() }
            }
            // When neither location fits, internal is kept, and the later space check throws with
            // a detailed message.
            fileSize != null && fileSize > internalAvailable -> {
                Log.w(TAG, "Both storages may be insufficient, using internal")
                internalFilesDir.apply { mkdirs() }
            }
            else -> {
                // Reached when the size is unknown or fits internally.
                Log.d(TAG, "Using internal storage")
                internalFilesDir.apply { mkdirs() }
            }
        }

        // Ensure the directory exists
        if (!modelsDir.exists()) {
            // Each branch above already called mkdirs, so this is a second attempt that only adds
            // logging.
            val created = modelsDir.mkdirs()
            Log.d(TAG, "Created models directory: $created at ${modelsDir.absolutePath}")
        }

        // Get the filename from the URI using ContentResolver
        val fileName = getFileName(uri)?.let { toPlainFileName(it) }
            ?: (uri.path?.let {
                // The URI path is used only if it contains a slash, e.g. "/files/m.gguf" gives
                // "m.gguf"; the trailing also applies to this whole fallback expression, so its
                // log line appears whenever the cursor name was unusable.
                if (it.contains("/")) toPlainFileName(it) else null
            }
                ?: "LFM2-2.6B-Exp.gguf") // Fallback filename
                .also { Log.d(TAG, "Using fallback filename: $it") }

        Log.d(TAG, "Importing to file: $fileName")
        val destinationFile = File(modelsDir, fileName)
        // The copy is written beside it and renamed over it only once complete, so a failed
        // import leaves a model of the same name as it was.
        val partFile = File(modelsDir, "$fileName.part")

        try {
            // Copy file from URI to the models directory
            val inputStream = context.contentResolver.openInputStream(uri)
            // This IOException is caught by the IOException handler below and rethrown unchanged.
            if (inputStream == null) {
                Log.e(TAG, "Failed to open input stream from URI: $uri")
                throw IOException("Failed to open file from URI. Make sure the file is accessible.")
            }
            inputStream.use { input ->
                // Check if we have enough space before copying
                val availableSpace = modelsDir.usableSpace
                // The storage type is inferred from path substrings and affects only the messages
                // and which directory is offered as the alternative.
                val isExternal = modelsDir.absolutePath.contains("/Android/data/") ||
                                modelsDir.absolutePath.contains("/external/")
                val storageType = if (isExternal) "External" else "Internal"

                Log.d(TAG, "Using $storageType storage: ${modelsDir.absolutePath}")
                Log.d(TAG, "Available space ($storageType): ${availableSpace / (1024 * 1024)} MB")

                // Get file size if not available from URI
                val actualFileSize = fileSize ?: getFileSize(uri)

                // If the size is still unknown, the pre-check is skipped and the copy itself must
                // fail if the disk fills.
                actualFileSize?.let {
                    Log.d(TAG, "File size: ${it / (1024 * 1024)} MB")

                    if (it > availableSpace) {
                        val requiredMB = it / (1024.0 * 1024.0)
                        val availableMB = availableSpace / (1024.0 * 1024.0)
                        // Example: a 1536 MB file with 1024 MB available gives required 1536.0,
                        // available 1024.0 and need-to-free 512.0.
                        val neededMB = (it - availableSpace) / (1024.0 * 1024.0)

                        // Suggest alternative storage if available
                        val alternativeDir = when {
                            // The alternative is the other of the two app directories, which may
                            // be null on the external side.
                            isExternal -> File(context.filesDir, "models")
                            else -> context.getExternalFilesDir("models")
                        }
                        val alternativeAvailable = alternativeDir?.usableSpace ?: 0L
                        val alternativeAvailableMB = alternativeAvailable / (1024.0 * 1024.0)

                        // hasAlternative only changes the message text; no retry happens in this
                        // method.
                        val hasAlternative = it <= alternativeAvailable
                        val alternativeName = when {
                            isExternal -> "Internal"
                            else -> "External"
                        }

                        val errorMessage = buildString {
                            append("Insufficient storage space.\n\n")
                            append("Model size (Q4): ${String.format("%.1f", requiredMB)} MB\n")
                            append("$storageType storage available: ${String.format("%.1f", availableMB)} MB\n")
                            append("Need to free: ${String.format("%.1f", neededMB)} MB\n\n")

                            if (hasAlternative) {
                                append("Note: $alternativeName storage has ${String.format("%.1f", alternativeAvailableMB)} MB available.\n")
                                append("The app will try $alternativeName storage automatically.\n\n")
                            } else if (!isExternal && alternativeAvailable > 0) {
                                // Shown only when the target is internal and external storage has
                                // some space, but not enough.
                                append("External storage available: ${String.format("%.1f", alternativeAvailableMB)} MB\n")
                                append("(Not enough for this model)\n\n")
                            }

                            append("Please free up at least ${String.format("%.1f", neededMB)} MB of space.")
                        }
                        // Thrown inside use, so the input stream is closed before the IOException
                        // handler deletes any .part file.
                        throw IOException(errorMessage)
                    }
                }

                // FileOutputStream truncates a leftover .part from an earlier failed attempt.
                FileOutputStream(partFile).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytes = 0L

                    // read returns -1 at end of stream; each chunk writes only the bytesRead bytes
                    // actually filled.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalBytes += bytesRead

                        // Log progress every 10MB
                        if (totalBytes % (10 * 1024 * 1024) == 0L) {
                            Log.d(TAG, "Copied ${totalBytes / (1024 * 1024)}MB")
                        }
                    }

                    // Ensure all data is written
                    output.flush()
                    Log.d(TAG, "File copy completed. Total bytes: $totalBytes")
                }
            }

            // Verify file was written
            if (!partFile.exists()) {
                Log.e(TAG, "Destination file does not exist after copy")
                throw IOException("File copy failed: destination file not created")
            }

            // An empty source is rejected rather than installed as a zero-byte model.
            if (partFile.length() == 0L) {
                Log.e(TAG, "Destination file is empty")
                partFile.delete()
                throw IOException("File copy failed: destination file is empty")
            }
            // renameTo reports failure by returning false; the resulting IOException reaches the
            // handler below, which removes the .part file.
            if (!partFile.renameTo(destinationFile)) {
                throw IOException("File copy failed: destination file not created")
            }

            Log.d(TAG, "Model import successful: ${destinationFile.absolutePath} (${destinationFile.length()} bytes)")

        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception during import", e)
            // Cleanup partial file on error
            if (partFile.exists()) {
                partFile.delete()
            }
            // The provider's SecurityException is rethrown as an IOException with the original as
            // cause, so callers handle one exception type.
            throw IOException("Permission denied. Make sure the app has access to the file.", e)

        } catch (e: IOException) {
            Log.e(TAG, "IO exception during import", e)
            if (partFile.exists()) {
                partFile.delete()
            }
            // Rethrown unchanged so the storage message built above reaches the caller intact.
            throw e

        } catch (e: Exception) {
            Log.e(TAG, "Unexpected exception during import", e)
            if (partFile.exists()) {
                partFile.delete()
            }
            // Any other failure is wrapped with its message and kept as the cause.
            throw IOException("Failed to import model file: ${e.message}", e)
        }
    }
}
