/*
 * Turns the add dialog's confirm click into a no-argument callback that submits the trimmed draft,
 * clears the draft and closes the dialog.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import androidx.compose.runtime.MutableState

internal class AddPromptAction(
    private val onAddPrompt: (String) -> Unit,
    private val newPromptText: MutableState<String>,
    private val showAddDialog: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
                                    // A blank or whitespace-only draft does nothing, so the text
                                    // and the dialog stay as they are.
                                    if (newPromptText.value.isNotBlank()) {
                                        onAddPrompt(newPromptText.value.trim())
                                        newPromptText.value = ""
                                        showAddDialog.value = false
                                    }
                                }
}
