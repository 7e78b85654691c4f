/*
 * Cold Flow of FontSize: each collect subscribes to the preferences stream anew and feeds every
 * snapshot to a FontSizeCollector wrapping the caller.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FontSizeFlow(
    private val upstream: Flow<Preferences>
) : Flow<FontSize> {
    override suspend fun collect(collector: FlowCollector<FontSize>) {
        upstream.collect(FontSizeCollector(collector))
    }
}
