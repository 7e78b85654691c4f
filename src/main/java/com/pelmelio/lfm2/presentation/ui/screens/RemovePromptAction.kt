/*
 * Binds one prompt string to the remove callback as a no-argument handler.
 */
package com.pelmelio.lfm2.presentation.ui.screens

internal class RemovePromptAction(
    private val onRemovePrompt: (String) -> Unit,
    private val prompt: String
) : Function0<Unit> {
    override operator fun invoke() = onRemovePrompt(prompt)
}
