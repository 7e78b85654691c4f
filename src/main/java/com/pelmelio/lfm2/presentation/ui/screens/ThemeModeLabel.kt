/*
 * Composable label that shows the localized name of one ThemeMode value as Text.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelmelio.lfm2.R
import com.pelmelio.lfm2.data.local.preferences.ThemeMode

internal class ThemeModeLabel(private val mode: ThemeMode) {
    @Composable operator fun invoke() {
                        Text(
                            when (mode) {
                                ThemeMode.SYSTEM -> stringResource(R.string.theme_mode_system)
                                ThemeMode.LIGHT -> stringResource(R.string.theme_mode_light)
                                ThemeMode.DARK -> stringResource(R.string.theme_mode_dark)
                            }
                        )
    }
}
