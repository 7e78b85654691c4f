/*
 * Backs a settings screen by holding its state in StateFlows that the screen reads and public
 * methods change. On creation it reads stored preferences, detects the device tier and checks for
 * a loaded model, each in its own viewModelScope coroutine, so they can finish in any order.
 * updateConfig rebuilds the inference config from tier, lite, eco and response length whenever one
 * of them changes, and does nothing until the tier is known. Preference setters change the
 * in-memory flow at once and save to AppPreferences in a separate coroutine. Model import, load,
 * unload and file deletion move modelStatus between states and put failure text into errorMessage.
 */
package com.pelmelio.lfm2.presentation.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelmelio.lfm2.data.local.preferences.AppPreferences
import com.pelmelio.lfm2.data.local.preferences.FontSize
import com.pelmelio.lfm2.data.local.preferences.LayoutDensity
import com.pelmelio.lfm2.data.local.preferences.ResponseLength
import com.pelmelio.lfm2.data.local.preferences.ThemeMode
import com.pelmelio.lfm2.domain.models.DeviceCapabilities
import com.pelmelio.lfm2.domain.models.InferenceConfig
import com.pelmelio.lfm2.domain.service.InferenceServiceConnection
import com.pelmelio.lfm2.domain.usecases.CheckModelLoadedUseCase
import com.pelmelio.lfm2.domain.usecases.DeviceTierDetector
import com.pelmelio.lfm2.domain.usecases.ImportModelUseCase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull

/**
 * ViewModel for Settings screen.
 * Manages device capabilities, inference configuration, model management, and preferences.
 */
class SettingsViewModel(
    private val tierDetector: DeviceTierDetector,
    private val importModelUseCase: ImportModelUseCase,
    private val checkModelLoadedUseCase: CheckModelLoadedUseCase,
    private val inferenceServiceConnection: InferenceServiceConnection,
    private val context: Context,
    private val appPreferences: AppPreferences
) : ViewModel() {
    
    /**
     * Null until detectDeviceTier's coroutine finishes; while it is null updateConfig returns
     * early and no config is built.
     */
    private val _capabilities = MutableStateFlow<DeviceCapabilities?>(null)
    val capabilities: StateFlow<DeviceCapabilities?> = _capabilities.asStateFlow()
    
    /**
     * Stays null until capabilities are known; afterwards it holds the last config built by
     * updateConfig.
     */
    private val _inferenceConfig = MutableStateFlow<InferenceConfig?>(null)
    val inferenceConfig: StateFlow<InferenceConfig?> = _inferenceConfig.asStateFlow()
    
    private val _liteMode = MutableStateFlow(false)
    val liteMode: StateFlow<Boolean> = _liteMode.asStateFlow()
    
    private val _ecoMode = MutableStateFlow(false)
    val ecoMode: StateFlow<Boolean> = _ecoMode.asStateFlow()
    
    /**
     * Starts at IDLE; init moves it to READY_TO_LOAD only if the check reports a loaded model, and
     * the model actions below drive it from there.
     */
    private val _modelStatus = MutableStateFlow(ModelStatus.IDLE)
    val modelStatus: StateFlow<ModelStatus> = _modelStatus.asStateFlow()
    
    private val _loadedModelName = MutableStateFlow<String?>(null)
    val loadedModelName: StateFlow<String?> = _loadedModelName.asStateFlow()
    
    /**
     * Null means no error; each model action clears it when it starts and sets it only on failure.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    // Preferences
    private val _fontSize = MutableStateFlow(FontSize.NORMAL)
    /**
     * These defaults are what the screen shows until loadPreferences has read the stored values.
     */
    val fontSize: StateFlow<FontSize> = _fontSize.asStateFlow()
    
    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()
    
    private val _locale = MutableStateFlow<String?>(null)
    val locale: StateFlow<String?> = _locale.asStateFlow()
    
    private val _highContrast = MutableStateFlow(false)
    val highContrast: StateFlow<Boolean> = _highContrast.asStateFlow()
    
    private val _quickPrompts = MutableStateFlow<Set<String>>(emptySet())
    val quickPrompts: StateFlow<Set<String>> = _quickPrompts.asStateFlow()
    
    private val _layoutDensity = MutableStateFlow(LayoutDensity.COMFORTABLE)
    val layoutDensity: StateFlow<LayoutDensity> = _layoutDensity.asStateFlow()
    
    private val _responseLength = MutableStateFlow(ResponseLength.STANDARD)
    val responseLength: StateFlow<ResponseLength> = _responseLength.asStateFlow()
    
    private val _autoScroll = MutableStateFlow(true)
    val autoScroll: StateFlow<Boolean> = _autoScroll.asStateFlow()
    
    /**
     * The startup tasks run as separate coroutines. Both loadPreferences and detectDeviceTier call
     * updateConfig when done, so whichever finishes last builds the config from both the tier and
     * the stored lite, eco and response length values.
     */
    init {
        loadPreferences()
        detectDeviceTier()
        viewModelScope.launch {
            // A false result changes nothing, so the status stays IDLE.
            val loaded = checkModelLoadedUseCase.execute()
            if (loaded) {
                _modelStatus.value = ModelStatus.READY_TO_LOAD
            }
        }
    }
    
    private fun loadPreferences() {
        viewModelScope.launch {
            // Each flow is read once with firstOrNull; a null value, or a flow that ends without
            // emitting, keeps the default, so for locale a stored null and no entry look the same.
            appPreferences.liteMode.firstOrNull()?.let { _liteMode.value = it }
            appPreferences.ecoMode.firstOrNull()?.let { _ecoMode.value = it }
            appPreferences.fontSize.firstOrNull()?.let { _fontSize.value = it }
            appPreferences.themeMode.firstOrNull()?.let { _themeMode.value = it }
            appPreferences.locale.firstOrNull()?.let { _locale.value = it }
            appPreferences.highContrast.firstOrNull()?.let { _highContrast.value = it }
            appPreferences.quickPrompts.firstOrNull()?.let { _quickPrompts.value = it }
            appPreferences.layoutDensity.firstOrNull()?.let { _layoutDensity.value = it }
            appPreferences.responseLength.firstOrNull()?.let { _responseLength.value = it }
            appPreferences.autoScroll.firstOrNull()?.let { _autoScroll.value = it }
            // The stored lite, eco and response length reach the config even when the tier was
            // detected first; before that, updateConfig() does nothing.
            updateConfig()
        }
    }
    
    private fun detectDeviceTier() {
        viewModelScope.launch {
            // The config built right after this uses whatever preference values have been loaded
            // by then.
            val caps = tierDetector.detectTier()
            _capabilities.value = caps
            updateConfig()
        }
    }
    
    fun setLiteMode(enabled: Boolean) {
        // The flow is set before updateConfig runs because updateConfig reads _liteMode.value; the
        // config changes at once, while saving the choice finishes later in its own coroutine.
        _liteMode.value = enabled
        viewModelScope.launch {
            appPreferences.setLiteMode(enabled)
        }
        updateConfig()
    }
    
    fun setEcoMode(enabled: Boolean) {
        // Same order as setLiteMode: state first, saving in the background, then the config
        // rebuild.
        _ecoMode.value = enabled
        viewModelScope.launch {
            appPreferences.setEcoMode(enabled)
        }
        updateConfig()
    }
    
    fun importModel(uri: Uri) {
        viewModelScope.launch {
            // IMPORTING shows while the use case runs; any exception it throws ends in ERROR with
            // its message, or a generic text when the message is null.
            _modelStatus.value = ModelStatus.IMPORTING
            _errorMessage.value = null
            
            try {
                android.util.Log.d("SettingsViewModel", "Starting model import from URI: $uri")
                importModelUseCase.importModel(uri)
                android.util.Log.d("SettingsViewModel", "Model import completed successfully")
                
                // Import successful
                _modelStatus.value = ModelStatus.READY_TO_LOAD
                _errorMessage.value = null
            } catch (e: Exception) {
                // Import failed
                android.util.Log.e("SettingsViewModel", "Model import failed", e)
                _modelStatus.value = ModelStatus.ERROR
                _errorMessage.value = e.message ?: "Unknown error during import"
            }
        }
    }
    
    fun loadModel(modelPath: String) {
        viewModelScope.launch {
            _modelStatus.value = ModelStatus.LOADING
            _errorMessage.value = null
            
            try {
                // A null binder gives a null service, so the load falls through to the error
                // branch with "Failed to load model".
                val service = inferenceServiceConnection.binder.value?.getService()
                
                // A null service gives a null result here, which the check below treats as
                // failure.
                val result = service?.loadModel(modelPath)
                
                // Only a non-null Result that succeeded counts; a failed Result passes its
                // exception message on.
                if (result?.isSuccess == true) {
                    _modelStatus.value = ModelStatus.LOADED
                    // The last path segment becomes the displayed name, e.g. a path ending in
                    // /models/abc.gguf gives abc.gguf.
                    _loadedModelName.value = File(modelPath).name
                    _errorMessage.value = null
                } else {
                    _modelStatus.value = ModelStatus.ERROR
                    _loadedModelName.value = null
                    _errorMessage.value = result?.exceptionOrNull()?.message ?: "Failed to load model"
                }
            } catch (e: Exception) {
                android.util.Log.e("SettingsViewModel", "Exception during model load", e)
                _modelStatus.value = ModelStatus.ERROR
                _loadedModelName.value = null
                _errorMessage.value = e.message ?: "Unknown error during model load"
            }
        }
    }
    
    fun unloadModel() {
        viewModelScope.launch {
            _errorMessage.value = null
            
            try {
                // With no bound service the unload call is skipped, yet status still moves to
                // READY_TO_LOAD and the name is cleared.
                val service = inferenceServiceConnection.binder.value?.getService()
                
                service?.unloadModel()
                _modelStatus.value = ModelStatus.READY_TO_LOAD
                _loadedModelName.value = null
                _errorMessage.value = null
                
                android.util.Log.d("SettingsViewModel", "Model unloaded successfully")
            } catch (e: Exception) {
                android.util.Log.e("SettingsViewModel", "Exception during model unload", e)
                _modelStatus.value = ModelStatus.ERROR
                _errorMessage.value = e.message ?: "Unknown error during model unload"
            }
        }
    }
    
    /**
     * Delete the model file from device storage
     */
    fun deleteModelFile() {
        viewModelScope.launch {
            _errorMessage.value = null
            
            try {
                // First unload the model if loaded
                if (_modelStatus.value == ModelStatus.LOADED) {
                    // Unload is tried only when the status is LOADED; its own catch logs a failure
                    // so the outer catch does not stop the deletion.
                    try {
                        val service = inferenceServiceConnection.binder.value?.getService()
                        service?.unloadModel()
                        android.util.Log.d("SettingsViewModel", "Unloaded model from memory before deletion")
                    } catch (unloadError: Exception) {
                        android.util.Log.w("SettingsViewModel", "Failed to unload model, continuing with file deletion", unloadError)
                        // Continue with file deletion even if unload fails
                    }
                }
                
                // Delete all .gguf files from the models directory
                withContext(Dispatchers.IO) {
                    // The file work runs on Dispatchers.IO; the state flows are set from that
                    // thread, which MutableStateFlow allows.
                    val modelsDir = File(context.filesDir, "models")
                    // getExternalFilesDir can return null when external storage is unavailable;
                    // listOfNotNull below then drops it.
                    val externalModelsDir = context.getExternalFilesDir("models")
                    
                    // Becomes true once any file is deleted; it decides whether the external
                    // locations are searched and which status follows.
                    var deleted = false
                    
                    // Try internal models directory first
                    modelsDir.listFiles()?.forEach { file ->
                        if (file.isFile && file.name.endsWith(".gguf", ignoreCase = true)) {
                            // Only regular files whose name ends in .gguf in any letter case
                            // qualify, e.g. model.GGUF matches but model.gguf.part does not; a
                            // missing directory gives a null listing and deletes nothing, and a
                            // file that fails to delete leaves the flag unchanged.
                            if (file.delete()) {
                                android.util.Log.d("SettingsViewModel", "Deleted model file: ${file.absolutePath}")
                                deleted = true
                            }
                        }
                    }
                    
                    // Also try external models directory if internal didn't work, and the external
                    // root, where a model moved to the SD card is kept
                    if (!deleted) {
                        // Searched only when nothing was deleted internally; both the models
                        // subfolder and the external root are listed, and orEmpty turns a null
                        // listing into no files.
                        listOfNotNull(externalModelsDir, context.getExternalFilesDir(null))
                            .flatMap { it.listFiles().orEmpty().asList() }.forEach { file ->
                            if (file.isFile && file.name.endsWith(".gguf", ignoreCase = true)) {
                                if (file.delete()) {
                                    android.util.Log.d("SettingsViewModel", "Deleted model file: ${file.absolutePath}")
                                    deleted = true
                                }
                            }
                        }
                    }
                    
                    // One deleted file is enough to reset to IDLE; finding none ends in ERROR with
                    // the message below.
                    if (deleted) {
                        _modelStatus.value = ModelStatus.IDLE
                        _loadedModelName.value = null
                        _errorMessage.value = null
                    } else {
                        _modelStatus.value = ModelStatus.ERROR
                        _errorMessage.value = "No model file found to delete"
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("SettingsViewModel", "Exception during model file deletion", e)
                _modelStatus.value = ModelStatus.ERROR
                _errorMessage.value = e.message ?: "Unknown error during model file deletion"
            }
        }
    }
    
    /**
     * Builds the config in a fixed order: the tier's base config, then lite, then eco applied to
     * that result, then the response length override. With lite and eco both on this is
     * forResponseLength(ecoMode(liteMode(forTier(tier))), length). It reads the flow values
     * synchronously, so callers set their flow before calling it.
     */
    private fun updateConfig() {
        val caps = _capabilities.value ?: return
        val config = InferenceConfig.forTier(caps.tier)
        val liteModeConfig = if (_liteMode.value) {
            InferenceConfig.liteMode(config)
        } else {
            config
        }
        val ecoModeConfig = if (_ecoMode.value) {
            InferenceConfig.ecoMode(liteModeConfig)
        } else {
            liteModeConfig
        }
        // Apply response length override
        _inferenceConfig.value = InferenceConfig.forResponseLength(ecoModeConfig, _responseLength.value)
    }
    
    // Preference setters
    fun setFontSize(size: FontSize) {
        // Display state only; unlike lite, eco and response length it does not feed updateConfig.
        _fontSize.value = size
        viewModelScope.launch {
            appPreferences.setFontSize(size)
        }
    }
    
    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        viewModelScope.launch {
            appPreferences.setThemeMode(mode)
        }
    }
    
    /**
     * Null is accepted and passed to storage as is.
     */
    fun setLocale(locale: String?) {
        _locale.value = locale
        viewModelScope.launch {
            appPreferences.setLocale(locale)
        }
    }
    
    fun setHighContrast(enabled: Boolean) {
        _highContrast.value = enabled
        viewModelScope.launch {
            appPreferences.setHighContrast(enabled)
        }
    }
    
    fun addQuickPrompt(prompt: String) {
        // Blank text is dropped; other text is kept untrimmed, so " hi" and "hi" are separate
        // entries.
        if (prompt.isNotBlank()) {
            // A fresh set is assigned rather than changing the current one, so the flow sees a new
            // value; re-adding an existing prompt yields an equal set and collectors get no
            // update.
            val current = _quickPrompts.value.toMutableSet()
            current.add(prompt)
            _quickPrompts.value = current
            viewModelScope.launch {
                appPreferences.addQuickPrompt(prompt)
            }
        }
    }
    
    fun removeQuickPrompt(prompt: String) {
        // Removing a prompt that is not present leaves an equal set, but the removal is still sent
        // to storage.
        val current = _quickPrompts.value.toMutableSet()
        current.remove(prompt)
        _quickPrompts.value = current
        viewModelScope.launch {
            appPreferences.removeQuickPrompt(prompt)
        }
    }
    
    fun setLayoutDensity(density: LayoutDensity) {
        _layoutDensity.value = density
        viewModelScope.launch {
            appPreferences.setLayoutDensity(density)
        }
    }
    
    fun setResponseLength(length: ResponseLength) {
        // Set before updateConfig below, which reads this value for the response length override.
        _responseLength.value = length
        viewModelScope.launch {
            appPreferences.setResponseLength(length)
        }
        // Update inference config when response length changes
        updateConfig()
    }
    
    fun setAutoScroll(enabled: Boolean) {
        _autoScroll.value = enabled
        viewModelScope.launch {
            appPreferences.setAutoScroll(enabled)
        }
    }
}
