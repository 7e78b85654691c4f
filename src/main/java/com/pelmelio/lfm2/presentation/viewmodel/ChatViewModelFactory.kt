package com.pelmelio.lfm2.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelmelio.lfm2.domain.service.InferenceServiceConnection

/**
 * Factory for creating ChatViewModel with required dependencies
 */
class ChatViewModelFactory(
    private val inferenceServiceConnection: InferenceServiceConnection,
    private val settingsViewModel: SettingsViewModel,
    private val context: Context
) : ViewModelProvider.Factory {

    /**
     * The cast holds because the branch runs only when T is assignable from ChatViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            return ChatViewModel(
                inferenceServiceConnection,
                settingsViewModel,
                context
            ) as T
        }
        // Any other requested class fails immediately instead of returning an unusable instance.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
