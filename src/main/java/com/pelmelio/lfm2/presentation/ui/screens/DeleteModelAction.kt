/*
 * Wraps the view model's model-file deletion as a no-argument click callback.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModel

internal class DeleteModelAction(private val viewModel: SettingsViewModel) : Function0<Unit> {
    override operator fun invoke() = viewModel.deleteModelFile()
}
