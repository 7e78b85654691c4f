package com.pelmelio.lfm2.domain.usecases

import android.content.Context
import java.io.File

class CheckModelLoadedUseCase(private val context: Context) {
    
    fun execute(): Boolean {
        // Check for model in internal files directory
        val modelDir = File(context.filesDir, "models")
        // The internal directory is checked first. listFiles returns null when the directory is
        // missing, and any .gguf file counts.
        val internalModelFile = modelDir.listFiles()?.firstOrNull { file ->
            file.isFile && file.name.endsWith(".gguf", ignoreCase = true)
        }
        if (internalModelFile != null && internalModelFile.exists()) {
            return true
        }
        
        // Check for model in external files directory, and in its root, where a model moved to
        // the SD card is kept
        val externalDirs = listOfNotNull(
            context.getExternalFilesDir("models"), context.getExternalFilesDir(null)
        )
        // getExternalFilesDir returns null when external storage is unavailable, which gives
        // false.
        val externalFiles = externalDirs.flatMap { it.listFiles().orEmpty().asList() }
        val externalModelFile = externalFiles.firstOrNull { file ->
            file.isFile && file.name.endsWith(".gguf", ignoreCase = true)
        }
        
        return externalModelFile != null && externalModelFile.exists()
    }
}
