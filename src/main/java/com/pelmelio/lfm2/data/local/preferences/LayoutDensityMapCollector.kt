/*
 * Adapts a collector of LayoutDensity into a collector of Preferences. Each emitted snapshot's
 * stored ordinal becomes an enum value before it is forwarded.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class LayoutDensityMapCollector(private val collector: FlowCollector<LayoutDensity>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields COMFORTABLE's ordinal.
        val ordinal = value[AppPreferences.LAYOUT_DENSITY_KEY] ?: LayoutDensity.COMFORTABLE.ordinal
        // Out-of-range stored ordinals fall back to COMFORTABLE.
        collector.emit(LayoutDensity.values().getOrElse(ordinal) { LayoutDensity.COMFORTABLE })
    }
}
