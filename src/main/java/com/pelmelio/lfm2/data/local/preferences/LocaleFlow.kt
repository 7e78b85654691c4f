/*
 * Cold Flow of the saved locale, possibly null; each collect re-subscribes upstream and passes
 * snapshots through a LocaleCollector.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocaleFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LocaleCollector(collector))
    }
}
