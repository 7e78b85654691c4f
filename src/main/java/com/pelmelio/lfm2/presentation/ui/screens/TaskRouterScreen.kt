/*
 * Shows the start screen and the shared model-status line, both driven by state held in
 * SettingsViewModel. TaskRouterScreen collects the view model's status and loaded-name flows, so
 * each new value recomposes the column. It turns every TaskType entry into a full-width button
 * whose click goes straight to onTaskSelected. ModelStatusText maps each status to a string
 * resource and adds a name line only when one exists. Neither composable writes to the view model,
 * so what happens after a task is picked is up to the caller.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelmelio.lfm2.R
import com.pelmelio.lfm2.domain.models.TaskType
import com.pelmelio.lfm2.presentation.viewmodel.ModelStatus
import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModel

/**
 * Start screen: one button per task type, and the model's state, so the user knows whether chat
 * can answer yet.
 */
@Composable
fun TaskRouterScreen(
    viewModel: SettingsViewModel,
    onTaskSelected: (TaskType) -> Unit
) {
    // collectAsState stays subscribed while this composable is in composition, so a status change
    // redraws the status line without any call from the caller.
    val modelStatus by viewModel.modelStatus.collectAsState()
    val loadedModelName by viewModel.loadedModelName.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(stringResource(R.string.task_router_title), style = MaterialTheme.typography.headlineSmall)
        ModelStatusText(modelStatus, loadedModelName)
        // Buttons follow the enum's declaration order, so a new TaskType adds a button by itself.
        // The when below is an exhaustive expression with no else, so it must also gain a branch
        // or the build fails.
        TaskType.entries.forEach { taskType ->
            Button(onClick = { onTaskSelected(taskType) }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    stringResource(
                        when (taskType) {
                            TaskType.HEALTH -> R.string.task_health
                            TaskType.TRANSLATION -> R.string.task_translation
                            TaskType.FORMS -> R.string.task_forms
                            TaskType.GENERAL_CHAT -> R.string.task_general_chat
                        }
                    )
                )
            }
        }
    }
}

/**
 * The model status, then the loaded model's file name once there is one. Also used by the
 * settings screen.
 */
@Composable
internal fun ModelStatusText(status: ModelStatus, loadedModelName: String?) {
    Text(
        stringResource(
            when (status) {
                ModelStatus.IDLE -> R.string.model_status_idle
                ModelStatus.IMPORTING -> R.string.model_status_importing
                ModelStatus.READY_TO_LOAD -> R.string.model_status_ready
                ModelStatus.LOADING -> R.string.model_status_loading
                ModelStatus.LOADED -> R.string.model_status_loaded
                ModelStatus.ERROR -> R.string.model_status_error
            }
        )
    )
    // A null name shows no second line at all, rather than an empty label.
    loadedModelName?.let { Text(stringResource(R.string.model_name, it)) }
}
