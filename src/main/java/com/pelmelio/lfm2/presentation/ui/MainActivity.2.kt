package com.pelmelio.lfm2.presentation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.pelmelio.lfm2.presentation.ui.screens.ChatScreen
import com.pelmelio.lfm2.presentation.ui.screens.SettingsScreen
import com.pelmelio.lfm2.presentation.ui.screens.TaskRouterScreen
import com.pelmelio.lfm2.presentation.viewmodel.ChatViewModel
import com.pelmelio.lfm2.presentation.viewmodel.ModelStatus
import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModel

import java.io.File

@Composable
private fun AutoLoadModel(viewModel: SettingsViewModel) {
    val context = LocalContext.current
    val modelStatus by viewModel.modelStatus.collectAsState()
    
    // Auto-load model when it's ready
    LaunchedEffect(modelStatus) {
        // The effect restarts on every status change, but only READY_TO_LOAD triggers a load.
        if (modelStatus == ModelStatus.READY_TO_LOAD) {
            val modelFile = File(context.filesDir, "models/LFM2-2.6B-Exp.gguf")
            // If the file is missing nothing is loaded, and the status stays READY_TO_LOAD, so
            // this effect will not retry until the status changes.
            if (modelFile.exists()) {
                viewModel.loadModel(modelFile.absolutePath)
            }
        }
    }
}

/**
 * Every destination gets the same two view models, so their state persists across navigation.
 */
@Composable
fun AppNavigation(
    settingsViewModel: SettingsViewModel,
    chatViewModel: ChatViewModel
) {
    val navController = rememberNavController()
    
    NavHost(navController = navController, startDestination = "task_router") {
        composable("task_router") {
            // The task type is set before navigating, so the chat screen opens with it already
            // chosen.
            TaskRouterScreen(
                viewModel = settingsViewModel,
                onTaskSelected = { taskType ->
                    chatViewModel.setTaskType(taskType)
                    navController.navigate("chat")
                }
            )
        }
        
        composable("chat") {
            ChatScreen(
                settingsViewModel = settingsViewModel,
                chatViewModel = chatViewModel,
                onNavigateToSettings = {
                    navController.navigate("settings")
                }
            )
        }
        
        composable("settings") {
            SettingsScreen(
                viewModel = settingsViewModel,
                onNavigateBack = {
                    navController.popBackStack()
                }
            )
        }
    }
}
