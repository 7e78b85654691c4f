package com.pelmelio.lfm2.data.local.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class FontSizeCollector(
    private val collector: FlowCollector<FontSize>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The size is stored as an ordinal, so a missing key reads as NORMAL.
        val fontSizeOrdinal = value[AppPreferences.FONT_SIZE_KEY] ?: FontSize.NORMAL.ordinal
        // Out-of-range stored ordinals fall back to NORMAL
        val fontSize = FontSize.values().getOrElse(fontSizeOrdinal) { FontSize.NORMAL }
        collector.emit(fontSize)
    }
}
