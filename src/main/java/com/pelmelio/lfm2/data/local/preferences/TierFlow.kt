/*
 * Wraps a preferences flow as a flow of DeviceTier values. Each snapshot is routed through
 * TierMapCollector, which decodes the stored tier name.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences

import com.pelmelio.lfm2.domain.models.DeviceTier

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TierFlow(
    private val source: Flow<Preferences>
) : Flow<DeviceTier?> {
    override suspend fun collect(collector: FlowCollector<DeviceTier?>) {
        source.collect(TierMapCollector(collector))
    }
}
