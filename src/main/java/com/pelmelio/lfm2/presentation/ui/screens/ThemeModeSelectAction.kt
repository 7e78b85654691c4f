/*
 * Binds one ThemeMode to the change callback, so a click on that option reports that mode.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import com.pelmelio.lfm2.data.local.preferences.ThemeMode

internal class ThemeModeSelectAction(
    private val onThemeModeChanged: (ThemeMode) -> Unit,
    private val mode: ThemeMode
) : Function0<Unit> {
    override operator fun invoke() = onThemeModeChanged(mode)
}
