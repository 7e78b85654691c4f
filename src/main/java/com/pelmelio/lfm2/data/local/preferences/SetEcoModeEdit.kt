/*
 * Stores the eco mode flag in a mutable preferences edit.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setEcoModeEdit(enabled: Boolean) {
    this[AppPreferences.ECO_MODE_KEY] = enabled
}
