/*
 * Decodes the theme, stored as an ordinal int, into ThemeMode and emits it for each snapshot.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeModeCollector(
    private val collector: FlowCollector<ThemeMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key uses SYSTEM's ordinal 0; a stored 2 decodes to DARK.
        val themeModeOrdinal = value[AppPreferences.THEME_MODE_KEY] ?: ThemeMode.SYSTEM.ordinal
        // Out-of-range stored ordinals fall back to SYSTEM
        val themeMode = ThemeMode.values().getOrElse(themeModeOrdinal) { ThemeMode.SYSTEM }
        collector.emit(themeMode)
    }
}
