/*
 * Maps each preferences snapshot to the high-contrast flag, treating an absent key as false, and
 * forwards it to the wrapped collector.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class HighContrastCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val highContrast = value[AppPreferences.HIGH_CONTRAST_KEY] ?: false
        collector.emit(highContrast)
    }
}
