/*
 * Stores the response length as its enum ordinal in a preferences edit.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setResponseLengthEdit(length: ResponseLength) {
    this[AppPreferences.RESPONSE_LENGTH_KEY] = length.ordinal
}
