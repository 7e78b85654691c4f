/*
 * Turns each snapshot into the saved quick prompt set, emitting an empty set rather than null when
 * the key is missing.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class QuickPromptsCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val quickPrompts = value[AppPreferences.QUICK_PROMPTS_KEY] ?: emptySet()
        collector.emit(quickPrompts)
    }
}
