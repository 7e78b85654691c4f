/*
 * Stores the high contrast flag in a mutable preferences edit.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setHighContrastEdit(enabled: Boolean) {
    this[AppPreferences.HIGH_CONTRAST_KEY] = enabled
}
