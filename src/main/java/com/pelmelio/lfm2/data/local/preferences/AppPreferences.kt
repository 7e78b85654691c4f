/*
 * Stores the app's user settings in a single Preferences DataStore and exposes each one as a Flow
 * with a default applied when its key is missing. Reads go through `context.dataStore.data`,
 * either mapped inline here or handed to helper flows and collectors. Writes go through suspending
 * setters, each wrapping one `DataStore.edit` transaction, often via extension helpers on the
 * mutable preferences. Flows and setters share only the key constants in the companion object, so
 * a setter and its flow must use the same key and encoding.
 */
package com.pelmelio.lfm2.data.local.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.pelmelio.lfm2.domain.models.DeviceTier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * The delegate is top-level, so every AppPreferences instance built from the same application
 * reads and writes one shared store file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "app_preferences")

/**
 * User preferences manager using DataStore
 */
class AppPreferences(private val context: Context) {
    
    // Keys marked internal are reachable from the rest of the module; CURRENT_MODEL_PATH_KEY and
    // AUTO_SCROLL_KEY are private and used only in this class.
    companion object {
        internal val TIER_KEY = stringPreferencesKey("device_tier")
        internal val LITE_MODE_KEY = booleanPreferencesKey("lite_mode")
        internal val ECO_MODE_KEY = booleanPreferencesKey("eco_mode")
        private val CURRENT_MODEL_PATH_KEY = stringPreferencesKey("current_model_path")
        internal val FONT_SIZE_KEY = intPreferencesKey("font_size")
        internal val THEME_MODE_KEY = intPreferencesKey("theme_mode")
        internal val LOCALE_KEY = stringPreferencesKey("locale")
        internal val HIGH_CONTRAST_KEY = booleanPreferencesKey("high_contrast")
        internal val QUICK_PROMPTS_KEY = stringSetPreferencesKey("quick_prompts")
        internal val LAYOUT_DENSITY_KEY = intPreferencesKey("layout_density")
        internal val RESPONSE_LENGTH_KEY = intPreferencesKey("response_length")
        private val AUTO_SCROLL_KEY = booleanPreferencesKey("auto_scroll")
    }
    
    // An absent key yields TIER_1; an unknown stored name makes TierFlow throw.
    val deviceTier: Flow<DeviceTier> = TierFlow(context.dataStore.data).map { it ?: DeviceTier.TIER_1 }
    
    // The store emits on any key change, and these mapped flows have no deduplication, so
    // collectors may see the same value repeated.
    val liteMode: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[LITE_MODE_KEY] ?: false
    }
    
    val ecoMode: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[ECO_MODE_KEY] ?: false
    }
    
    // Stays null until setCurrentModelPath runs, and no method here ever clears it.
    val currentModelPath: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[CURRENT_MODEL_PATH_KEY]
    }
    
    val fontSize: Flow<FontSize> = FontSizeFlow(context.dataStore.data)
    
    val themeMode: Flow<ThemeMode> = ThemeModeFlow(context.dataStore.data)
    
    val locale: Flow<String?> = LocaleFlow(context.dataStore.data)
    
    val highContrast: Flow<Boolean> = HighContrastFlow(context.dataStore.data)
    
    val quickPrompts: Flow<Set<String>> = QuickPromptsFlow(context.dataStore.data)
    
    // Each collection of this flow starts its own collection of the store and passes this flow's
    // collector to LayoutDensityMapCollector.
    val layoutDensity: Flow<LayoutDensity> = flow {
        context.dataStore.data.collect(LayoutDensityMapCollector(this))
    }
    
    // Because the ordinal is stored, reordering or inserting ResponseLength entries changes what
    // existing stored numbers mean.
    val responseLength: Flow<ResponseLength> = context.dataStore.data.map { preferences ->
        val ordinal = preferences[RESPONSE_LENGTH_KEY] ?: ResponseLength.STANDARD.ordinal
        // Persisted by ordinal; an out-of-range value falls back to STANDARD.
        ResponseLength.values().getOrElse(ordinal) { ResponseLength.STANDARD }
    }
    
    // Unlike liteMode and ecoMode, an absent key reads as true here.
    val autoScroll: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[AUTO_SCROLL_KEY] ?: true
    }
    
    // Stored as the enum name, so renaming a DeviceTier entry turns previously saved values into
    // unknown names.
    suspend fun setDeviceTier(tier: DeviceTier) {
        // Each edit applies its block as one transaction and suspends until the change is
        // persisted.
        context.dataStore.edit { preferences ->
            preferences[TIER_KEY] = tier.name
        }
    }
    
    suspend fun setLiteMode(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences.setLiteModeEdit(enabled)
        }
    }
    
    suspend fun setEcoMode(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences.setEcoModeEdit(enabled)
        }
    }
    
    suspend fun setCurrentModelPath(path: String) {
        context.dataStore.edit { preferences ->
            preferences[CURRENT_MODEL_PATH_KEY] = path
        }
    }
    
    suspend fun setFontSize(size: FontSize) {
        context.dataStore.edit { preferences ->
            preferences.setFontSizeEdit(size)
        }
    }
    
    suspend fun setThemeMode(mode: ThemeMode) {
        context.dataStore.edit { preferences ->
            preferences.setThemeModeEdit(mode)
        }
    }
    
    suspend fun setLocale(locale: String?) {
        context.dataStore.edit { preferences ->
            preferences.setLocaleEdit(locale)
        }
    }
    
    suspend fun setHighContrast(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences.setHighContrastEdit(enabled)
        }
    }
    
    // Reading and writing inside the same edit block keeps concurrent add and remove calls from
    // overwriting each other's changes.
    suspend fun addQuickPrompt(prompt: String) {
        context.dataStore.edit { preferences ->
            val current = preferences[QUICK_PROMPTS_KEY] ?: emptySet()
            // Set addition makes a duplicate prompt a no-op, e.g. {"a"} + "a" stays {"a"}.
            preferences[QUICK_PROMPTS_KEY] = current + prompt
        }
    }
    
    suspend fun removeQuickPrompt(prompt: String) {
        context.dataStore.edit { preferences ->
            val current = preferences[QUICK_PROMPTS_KEY] ?: emptySet()
            // Removing an absent prompt writes the same set back; removing the last one stores an
            // empty set rather than deleting the key.
            preferences[QUICK_PROMPTS_KEY] = current - prompt
        }
    }
    
    suspend fun setLayoutDensity(density: LayoutDensity) {
        context.dataStore.edit { preferences ->
            preferences.setLayoutDensityEdit(density)
        }
    }
    
    suspend fun setResponseLength(length: ResponseLength) {
        context.dataStore.edit { preferences ->
            preferences.setResponseLengthEdit(length)
        }
    }
    
    suspend fun setAutoScroll(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[AUTO_SCROLL_KEY] = enabled
        }
    }
}
