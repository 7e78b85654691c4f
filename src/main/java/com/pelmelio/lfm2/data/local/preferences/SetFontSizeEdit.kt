/*
 * Stores the font size as its enum ordinal in a preferences edit.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setFontSizeEdit(size: FontSize) {
    this[AppPreferences.FONT_SIZE_KEY] = size.ordinal
}
