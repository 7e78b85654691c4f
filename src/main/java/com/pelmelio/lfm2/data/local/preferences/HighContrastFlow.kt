/*
 * Cold Flow of the high-contrast flag: every collect subscribes upstream and routes each snapshot
 * through a HighContrastCollector around the caller.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HighContrastFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HighContrastCollector(collector))
    }
}
