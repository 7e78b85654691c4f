package com.pelmelio.lfm2.data.local.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.pelmelio.lfm2.domain.models.DeviceTier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared once at top level because DataStore allows only one active instance per file in a
 * process; every AppPreferences instance shares it.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "app_preferences")

/**
 * User preferences manager using DataStore
 */
class AppPreferences(private val context: Context) {
    
    // These key names are what gets persisted; renaming one orphans its stored value and the flow
    // reverts to its default.
    companion object {
        private val TIER_KEY = PreferencesKeys.stringKey("device_tier")
        private val LITE_MODE_KEY = PreferencesKeys.booleanKey("lite_mode")
        private val ECO_MODE_KEY = PreferencesKeys.booleanKey("eco_mode")
        private val CURRENT_MODEL_PATH_KEY = PreferencesKeys.stringKey("current_model_path")
        private val FONT_SIZE_KEY = PreferencesKeys.intKey("font_size")
        private val THEME_MODE_KEY = PreferencesKeys.intKey("theme_mode")
        private val LOCALE_KEY = PreferencesKeys.stringKey("locale")
        private val HIGH_CONTRAST_KEY = PreferencesKeys.booleanKey("high_contrast")
        private val QUICK_PROMPTS_KEY = PreferencesKeys.stringSetKey("quick_prompts")
        private val LAYOUT_DENSITY_KEY = PreferencesKeys.intKey("layout_density")
        private val RESPONSE_LENGTH_KEY = PreferencesKeys.intKey("response_length")
        private val AUTO_SCROLL_KEY = PreferencesKeys.booleanKey("auto_scroll")
    }
    
    val deviceTier: Flow<DeviceTier> = context.dataStore.data.map { preferences ->
        val tierName = preferences[TIER_KEY]
        // An absent key yields TIER_1. A stored name must still match a DeviceTier constant,
        // because valueOf throws IllegalArgumentException otherwise; renaming a constant therefore
        // affects values already on disk.
        tierName?.let { DeviceTier.valueOf(it) } ?: DeviceTier.TIER_1
    }
    
    val liteMode: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[LITE_MODE_KEY] ?: false
    }
    
    val ecoMode: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[ECO_MODE_KEY] ?: false
    }
    
    val currentModelPath: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[CURRENT_MODEL_PATH_KEY]
    }
    
    val fontSize: Flow<FontSize> = context.dataStore.data.map { preferences ->
        val ordinal = preferences[FONT_SIZE_KEY] ?: FontSize.MEDIUM.ordinal
        // Sizes are persisted by ordinal, so reordering or inserting FontSize constants remaps
        // saved choices. An ordinal past the last constant falls back to MEDIUM instead of
        // throwing.
        FontSize.values().getOrElse(ordinal) { FontSize.MEDIUM }
    }
    
    val themeMode: Flow<ThemeMode> = context.dataStore.data.map { preferences ->
        val ordinal = preferences[THEME_MODE_KEY] ?: ThemeMode.DAY_SYSTEM.ordinal
        // Ordinal rule as for fontSize; an out-of-range value falls back to DAY_SYSTEM.
        ThemeMode.values().getOrElse(ordinal) { ThemeMode.DAY_SYSTEM }
    }
    
    val locale: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[LOCALE_KEY]
    }
    
    val highContrast: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[HIGH_CONTRAST_KEY] ?: false
    }
    
    val quickPrompts: Flow<Set<String>> = context.dataStore.data.map { preferences ->
        preferences[QUICK_PROMPTS_KEY] ?: emptySet()
    }
    
    val layoutDensity: Flow<LayoutDensity> = context.dataStore.data.map { preferences ->
        val ordinal = preferences[LAYOUT_DENSITY_KEY] ?: LayoutDensity.NORMAL.ordinal
        // Ordinal rule as for fontSize; an out-of-range value falls back to NORMAL.
        LayoutDensity.values().getOrElse(ordinal) { LayoutDensity.NORMAL }
    }
    
    val responseLength: Flow<ResponseLength> = context.dataStore.data.map { preferences ->
        val ordinal = preferences[RESPONSE_LENGTH_KEY] ?: ResponseLength.LONG.ordinal
        // Ordinal rule as for fontSize; an out-of-range value falls back to LONG.
        ResponseLength.values().getOrElse(ordinal) { ResponseLength.LONG }
    }
    
    val autoScroll: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[AUTO_SCROLL_KEY] ?: true
    }
    
    suspend fun setDeviceTier(tier: DeviceTier) {
        context.dataStore.edit { preferences ->
            preferences[TIER_KEY] = tier.name
        }
    }
    
    suspend fun setLiteMode(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[LITE_MODE_KEY] = enabled
        }
    }
    
    suspend fun setEcoMode(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[ECO_MODE_KEY] = enabled
        }
    }
    
    suspend fun setCurrentModelPath(path: String) {
        context.dataStore.edit { preferences ->
            preferences[CURRENT_MODEL_PATH_KEY] = path
        }
    }
    
    suspend fun setFontSize(size: FontSize) {
        context.dataStore.edit { preferences ->
            preferences[FONT_SIZE_KEY] = size.ordinal
        }
    }
    
    suspend fun setThemeMode(mode: ThemeMode) {
        context.dataStore.edit { preferences ->
            preferences[THEME_MODE_KEY] = mode.ordinal
        }
    }
    
    suspend fun setLocale(locale: String?) {
        context.dataStore.edit { preferences ->
            if (locale != null) {
                preferences[LOCALE_KEY] = locale
            } else {
                // Removing the key makes locale emit null again, the same as if it had never been
                // set.
                preferences.remove(LOCALE_KEY)
            }
        }
    }
    
    suspend fun setHighContrast(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[HIGH_CONTRAST_KEY] = enabled
        }
    }
    
    suspend fun addQuickPrompt(prompt: String) {
        context.dataStore.edit { preferences ->
            val current = preferences[QUICK_PROMPTS_KEY] ?: emptySet()
            // edit runs this read-modify-write atomically, so concurrent adds are not lost. Adding
            // a prompt already present leaves the set unchanged, and the set keeps no order.
            preferences[QUICK_PROMPTS_KEY] = current + prompt
        }
    }
    
    suspend fun removeQuickPrompt(prompt: String) {
        context.dataStore.edit { preferences ->
            val current = preferences[QUICK_PROMPTS_KEY] ?: emptySet()
            // Removing a prompt that is not in the set writes the same set back.
            preferences[QUICK_PROMPTS_KEY] = current - prompt
        }
    }
    
    suspend fun setLayoutDensity(density: LayoutDensity) {
        context.dataStore.edit { preferences ->
            preferences[LAYOUT_DENSITY_KEY] = density.ordinal
        }
    }
    
    suspend fun setResponseLength(length: ResponseLength) {
        context.dataStore.edit { preferences ->
            preferences[RESPONSE_LENGTH_KEY] = length.ordinal
        }
    }
    
    suspend fun setAutoScroll(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[AUTO_SCROLL_KEY] = enabled
        }
    }
}
