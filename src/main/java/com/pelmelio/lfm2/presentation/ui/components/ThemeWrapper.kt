/*
 * Picks the app theme from user settings: it collects theme mode, font size and high-contrast
 * values from the settings view model as Compose state, then wraps the content in LFM2Theme, so a
 * changed setting recomposes the theme.
 */
package com.pelmelio.lfm2.presentation.ui.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.pelmelio.lfm2.data.local.preferences.ThemeMode
import com.pelmelio.lfm2.presentation.ui.theme.LFM2Theme
import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModel

/**
 * Wrapper composable that applies theme based on the settings view model
 */
@Composable
fun ThemeWrapper(
    settingsViewModel: SettingsViewModel,
    content: @Composable () -> Unit
) {
    val themeMode by settingsViewModel.themeMode.collectAsState()
    val fontSize by settingsViewModel.fontSize.collectAsState()
    val highContrast by settingsViewModel.highContrast.collectAsState()

    val systemDarkTheme = isSystemInDarkTheme()
    // SYSTEM follows the device setting, so a device in dark mode gives useDarkTheme true; LIGHT
    // and DARK ignore the device.
    val useDarkTheme = when (themeMode) {
        ThemeMode.SYSTEM -> systemDarkTheme
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    LFM2Theme(
        darkTheme = useDarkTheme,
        fontSize = fontSize,
        highContrast = highContrast,
        content = content
    )
}
