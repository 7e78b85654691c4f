/*
 * Decodes each preferences snapshot's stored tier name into a DeviceTier, emitting null when the
 * key is absent.
 */
package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences

import com.pelmelio.lfm2.domain.models.DeviceTier

import kotlinx.coroutines.flow.FlowCollector

internal class TierMapCollector(private val collector: FlowCollector<DeviceTier?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val tierName = value[AppPreferences.TIER_KEY]
        // An unmatched name makes valueOf throw.
        collector.emit(tierName?.let { DeviceTier.valueOf(it) })
    }
}
