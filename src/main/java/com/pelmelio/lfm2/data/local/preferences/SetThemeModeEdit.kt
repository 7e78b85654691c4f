/*
 * Stores the theme mode as its enum ordinal in a preferences edit.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setThemeModeEdit(mode: ThemeMode) {
    this[AppPreferences.THEME_MODE_KEY] = mode.ordinal
}
