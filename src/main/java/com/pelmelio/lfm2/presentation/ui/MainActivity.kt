/*
 * Hosts the app's single activity. It applies a stored locale, starts and binds the inference
 * foreground service, and builds the settings and chat view models around one shared service
 * connection. It then shows three navigation screens. The stored locale is read twice:
 * attachBaseContext wraps the base context before onCreate runs, then applyLocalePreference
 * updates the activity's resources and, on Android 13+, the per-app locale. AutoLoadModel loads a
 * fixed model file once the settings status reaches READY_TO_LOAD.
 */
package com.pelmelio.lfm2.presentation.ui

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.pelmelio.lfm2.data.local.preferences.AppPreferences
import com.pelmelio.lfm2.domain.service.InferenceForegroundService
import com.pelmelio.lfm2.domain.service.InferenceServiceConnection
import com.pelmelio.lfm2.presentation.ui.components.ThemeWrapper
import com.pelmelio.lfm2.presentation.ui.screens.ChatScreen
import com.pelmelio.lfm2.presentation.ui.screens.SettingsScreen
import com.pelmelio.lfm2.presentation.ui.screens.TaskRouterScreen
import com.pelmelio.lfm2.presentation.viewmodel.ChatViewModel
import com.pelmelio.lfm2.presentation.viewmodel.ChatViewModelFactory
import com.pelmelio.lfm2.presentation.viewmodel.ModelStatus
import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModel
import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModelFactory
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Main activity entry point for the LFM2 Android chat application.
 */
class MainActivity : ComponentActivity() {
    /**
     * The service binding and both view model factories share this one connection object, so both
     * view models reach the same bound service.
     */
    private val inferenceServiceConnection = InferenceServiceConnection()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sync persisted locale preference to this Activity's resources
        // On Android 13+ we also set it through LocaleManager
        applyLocalePreference()

        // Start inference service
        val serviceIntent = Intent(this, InferenceForegroundService::class.java)
        // The service is both started and bound. Unbinding in onDestroy does not by itself stop a
        // service that was started this way.
        startForegroundService(serviceIntent)
        bindService(serviceIntent, inferenceServiceConnection, Context.BIND_AUTO_CREATE)

        setContent {
            val context = this@MainActivity

            // Create SettingsViewModel
            val settingsViewModelFactory = SettingsViewModelFactory(
                application,
                inferenceServiceConnection
            )
            // ViewModelProvider scoped to the activity returns the existing SettingsViewModel
            // across recompositions and configuration changes. The factory is used only when none
            // exists yet.
            val settingsViewModel = ViewModelProvider(context, settingsViewModelFactory)[SettingsViewModel::class.java]

            // Wrap everything with theme system
            ThemeWrapper(settingsViewModel) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Create ChatViewModel
                    val chatViewModelFactory = ChatViewModelFactory(
                        inferenceServiceConnection,
                        settingsViewModel,
                        context
                    )
                    // This must follow settingsViewModel because its factory takes that same
                    // instance along with the activity context.
                    val chatViewModel: ChatViewModel = ViewModelProvider(context, chatViewModelFactory)[ChatViewModel::class.java]

                    // Auto-load model
                    AutoLoadModel(settingsViewModel)

                    // Navigation
                    AppNavigation(
                        settingsViewModel,
                        chatViewModel
                    )
                }
            }
        }
    }

    /**
     * Applies the persisted locale preference to this activity's resources.
     * On Android 13+, also sets the per-app locale via LocaleManager.
     * Called synchronously in onCreate() before setContent.
     */
    private fun applyLocalePreference() {
        try {
            val appPreferences = AppPreferences(applicationContext)
            // runBlocking holds the main thread until the preferences flow emits its first locale
            // value. Any exception is caught below and logged, and the activity keeps the system
            // locale.
            val lang = runBlocking { appPreferences.locale.first() }

            // A null or blank value means no choice is stored, so nothing is changed. A tag such
            // as "de" becomes a German Locale.
            if (!lang.isNullOrBlank()) {
                val locale = Locale.forLanguageTag(lang)
                // setDefault changes the process-wide default locale, not just this activity's, so
                // formatting elsewhere in the app follows it too.
                Locale.setDefault(locale)

                // Update this activity's resources directly
                val config = Configuration(resources.configuration)
                config.setLocale(locale)
                // The deprecated updateConfiguration is used because it changes the resources this
                // activity already holds, rather than creating a new context.
                @Suppress("DEPRECATION")
                resources.updateConfiguration(config, resources.displayMetrics)

                // Also tell LocaleManager on Android 13+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val localeManager = getSystemService(LocaleManager::class.java)
                    // LocaleList.forLanguageTags takes the same stored tag string, so the system
                    // and the activity agree on the locale.
                    localeManager.applicationLocales = LocaleList.forLanguageTags(lang)
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to apply locale preference", e)
        }
    }

    /**
     * Wraps the base context in a configuration using the persisted locale, if any.
     */
    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so resources are localized from the very first
        // lookup. A failed read yields null and falls back to the unmodified newBase.
        val appPreferences = AppPreferences(newBase.applicationContext)
        val lang = try {
            runBlocking { appPreferences.locale.first() }
        } catch (e: Exception) {
            null
        }

        val context = if (!lang.isNullOrBlank()) {
            val locale = Locale.forLanguageTag(lang)
            val config = Configuration(newBase.resources.configuration)
            config.setLocale(locale)
            // createConfigurationContext returns a new context carrying the locale and leaves
            // newBase unchanged.
            newBase.createConfigurationContext(config)
        } else {
            newBase
        }
        super.attachBaseContext(context)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This balances the bindService call in onCreate.
        unbindService(inferenceServiceConnection)
    }
}

/**
 * Reruns its effect every time modelStatus changes. It loads only when the status is READY_TO_LOAD
 * and the file exists under filesDir/models; otherwise nothing happens and the status stays as it
 * was.
 */
@Composable
private fun AutoLoadModel(viewModel: SettingsViewModel) {
    val context = LocalContext.current
    val modelStatus by viewModel.modelStatus.collectAsState()
    
    // Auto-load model when it's ready
    LaunchedEffect(modelStatus) {
        if (modelStatus == ModelStatus.READY_TO_LOAD) {
            // The model path is fixed, so a file with any other name in models is never
            // auto-loaded.
            val modelFile = File(context.filesDir, "models/LFM2-2.6B-Exp.gguf")
            if (modelFile.exists()) {
                viewModel.loadModel(modelFile.absolutePath)
            }
        }
    }
}

@Composable
fun AppNavigation(
    settingsViewModel: SettingsViewModel,
    chatViewModel: ChatViewModel
) {
    val navController = rememberNavController()
    
    // The task router is the first screen. Selecting a task sets the task type on the shared
    // ChatViewModel before navigating, so the chat screen opens with it already set.
    NavHost(navController = navController, startDestination = "task_router") {
        composable("task_router") {
            TaskRouterScreen(
                viewModel = settingsViewModel,
                onTaskSelected = { taskType ->
                    chatViewModel.setTaskType(taskType)
                    navController.navigate("chat")
                }
            )
        }
        
        // Opening settings pushes it onto the back stack above chat.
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
            // popBackStack removes settings and returns to the screen below it, normally chat.
            SettingsScreen(
                viewModel = settingsViewModel,
                onNavigateBack = {
                    navController.popBackStack()
                }
            )
        }
    }
}
