/*
 * Cold Flow of quick prompts: every collect subscribes to the preferences stream and wraps the
 * caller in a QuickPromptsCollector.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class QuickPromptsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(QuickPromptsCollector(collector))
    }
}
