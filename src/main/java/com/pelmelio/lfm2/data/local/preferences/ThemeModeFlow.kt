/*
 * Cold Flow of ThemeMode: each collect subscribes upstream anew, decoding every snapshot via a
 * ThemeModeCollector.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect(ThemeModeCollector(collector))
    }
}
