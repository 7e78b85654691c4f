/*
 * Saves the locale string; null or blank input removes the key instead of storing it.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setLocaleEdit(locale: String?) {
    if (locale.isNullOrBlank()) {
        remove(AppPreferences.LOCALE_KEY)
    } else {
        this[AppPreferences.LOCALE_KEY] = locale
    }
}
