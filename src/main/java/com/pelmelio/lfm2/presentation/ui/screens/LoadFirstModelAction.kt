/*
 * Finds the first .gguf file, in any letter case, and asks the view model to load it by its
 * absolute path. If none is found, it logs an error instead. Three folders are searched in order,
 * and the search stops at the first match: the app's internal models folder, the external models
 * folder, then the external files root.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import android.content.Context
import android.util.Log

import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModel

import java.io.File

internal class LoadFirstModelAction(
    private val context: Context,
    private val viewModel: SettingsViewModel
) : Function0<Unit> {
    override operator fun invoke() {
                            // Try internal storage first, then external
                            val internalModelsDir = File(context.filesDir, "models")
                            // getExternalFilesDir returns null when external storage is
                            // unavailable, so both external lookups are null-safe.
                            val externalModelsDir = context.getExternalFilesDir("models")

                            // listFiles gives null for a missing or unreadable folder, and the ?.
                            // chain then falls through to the next folder. isFile skips
                            // subdirectories, even one whose name ends in .gguf.
                            val firstModel = internalModelsDir.listFiles()?.firstOrNull { file ->
                                file.isFile && file.name.endsWith(".gguf", ignoreCase = true)
                            } ?: externalModelsDir?.listFiles()?.firstOrNull { file ->
                                file.isFile && file.name.endsWith(".gguf", ignoreCase = true)
                            } ?: context.getExternalFilesDir(null)?.listFiles()?.firstOrNull { file ->
                                // A model moved to the SD card is kept in the external root.
                                file.isFile && file.name.endsWith(".gguf", ignoreCase = true)
                            }

                            if (firstModel != null && firstModel.exists()) {
                                Log.d("SettingsScreen", "Loading model: ${firstModel.absolutePath}")
                                viewModel.loadModel(firstModel.absolutePath)
                            } else {
                                Log.e("SettingsScreen", "No model file found in ${internalModelsDir.absolutePath} or ${externalModelsDir?.absolutePath}")
                            }
                        }
}
