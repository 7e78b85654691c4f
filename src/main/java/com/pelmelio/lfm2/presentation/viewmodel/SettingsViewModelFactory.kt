/*
 * Builds the SettingsViewModel for a ViewModelProvider. Each call creates new DeviceTierDetector,
 * ImportModelUseCase and CheckModelLoadedUseCase objects from the Application, and passes on the
 * connection given to this factory together with the preferences from AppModule.
 */
package com.pelmelio.lfm2.presentation.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelmelio.lfm2.di.AppModule
import com.pelmelio.lfm2.domain.service.InferenceServiceConnection
import com.pelmelio.lfm2.domain.usecases.CheckModelLoadedUseCase
import com.pelmelio.lfm2.domain.usecases.DeviceTierDetector
import com.pelmelio.lfm2.domain.usecases.ImportModelUseCase

/**
 * Factory for creating SettingsViewModel with required dependencies
 */
class SettingsViewModelFactory(
    private val application: Application,
    private val inferenceServiceConnection: InferenceServiceConnection
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check succeeds for SettingsViewModel or any of its supertypes, so the unchecked cast
        // below holds for those requests; any other class reaches the throw.
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            return SettingsViewModel(
                DeviceTierDetector(application),
                ImportModelUseCase(application),
                CheckModelLoadedUseCase(application),
                inferenceServiceConnection,
                application,
                AppModule.provideAppPreferences(application)
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
