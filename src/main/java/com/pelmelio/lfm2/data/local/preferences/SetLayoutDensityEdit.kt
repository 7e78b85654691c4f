/*
 * Stores the density as its ordinal, which LayoutDensityMapCollector reads back into an enum.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setLayoutDensityEdit(density: LayoutDensity) {
    this[AppPreferences.LAYOUT_DENSITY_KEY] = density.ordinal
}
