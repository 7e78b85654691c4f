/*
 * Text-change callback that copies each edit of the new-prompt field into the shared draft state.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import androidx.compose.runtime.MutableState

internal class NewPromptTextAction(private val newPromptText: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(text: String) { newPromptText.value = text }
}
