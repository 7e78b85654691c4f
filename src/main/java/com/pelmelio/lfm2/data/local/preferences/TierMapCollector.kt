package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences

import com.pelmelio.lfm2.domain.models.DeviceTier

import kotlinx.coroutines.flow.FlowCollector

internal class TierMapCollector<T>(private val collector: FlowCollector<DeviceTier?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val tierName = (value as Preferences)[AppPreferences.TIER_KEY]
        // An absent key emits null; an unknown stored name makes valueOf throw.
        collector.emit(tierName?.let { DeviceTier.valueOf(it) })
    }
}
