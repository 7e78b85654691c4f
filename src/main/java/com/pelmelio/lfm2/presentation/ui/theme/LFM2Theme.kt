/*
 * Builds the app's MaterialTheme from three inputs: dark mode, high contrast and the font size
 * preference. LFM2Theme picks one of four colour schemes, where high contrast wins first and dark
 * mode then chooses between the two variants. It also turns FontSize into a single scale factor.
 * scaledTypography applies that factor to every style of the default Material 3 Typography through
 * the scaled extension, so size and line height keep their ratio.
 */
package com.pelmelio.lfm2.presentation.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.pelmelio.lfm2.data.local.preferences.FontSize

// High contrast puts pure black and white behind and on text, with a stronger primary.
private val HighContrastLightColors = lightColorScheme(
    primary = Color(0xFF002A77),
    onPrimary = Color.White,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black,
    onSurfaceVariant = Color.Black
)

/**
 * Mirrors the light high-contrast scheme: black backgrounds and surfaces with white text, and
 * black text on the primary. Roles not listed keep darkColorScheme's defaults.
 */
private val HighContrastDarkColors = darkColorScheme(
    primary = Color(0xFFFFEB3B),
    onPrimary = Color.Black,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color.Black,
    onSurface = Color.White,
    onSurfaceVariant = Color.White
)

/**
 * Multiplying a TextUnit by a Float keeps its unit. For example, a 16.sp size with a 24.sp line
 * height becomes 18.4.sp and 27.6.sp at a factor of 1.15.
 */
private fun TextStyle.scaled(factor: Float) =
    copy(fontSize = fontSize * factor, lineHeight = lineHeight * factor)

/**
 * Scales every style of the default type scale by the same factor.
 */
private fun scaledTypography(factor: Float): Typography {
    // A fresh default Typography is the unscaled source on every call, so scaling never builds on
    // an earlier result.
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.scaled(factor),
        displayMedium = base.displayMedium.scaled(factor),
        displaySmall = base.displaySmall.scaled(factor),
        headlineLarge = base.headlineLarge.scaled(factor),
        headlineMedium = base.headlineMedium.scaled(factor),
        headlineSmall = base.headlineSmall.scaled(factor),
        titleLarge = base.titleLarge.scaled(factor),
        titleMedium = base.titleMedium.scaled(factor),
        titleSmall = base.titleSmall.scaled(factor),
        bodyLarge = base.bodyLarge.scaled(factor),
        bodyMedium = base.bodyMedium.scaled(factor),
        bodySmall = base.bodySmall.scaled(factor),
        labelLarge = base.labelLarge.scaled(factor),
        labelMedium = base.labelMedium.scaled(factor),
        labelSmall = base.labelSmall.scaled(factor)
    )
}

/**
 * App theme: light or dark Material 3 colours, a high-contrast variant of each, and the default
 * type scale sized by the font size preference.
 */
@Composable
fun LFM2Theme(
    darkTheme: Boolean,
    fontSize: FontSize,
    highContrast: Boolean,
    content: @Composable () -> Unit
) {
    // Branch order matters: highContrast is tested before plain darkTheme, so both true gives
    // HighContrastDarkColors. darkTheme true with highContrast false falls through to the stock
    // darkColorScheme().
    val colorScheme = when {
        highContrast && darkTheme -> HighContrastDarkColors
        highContrast -> HighContrastLightColors
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    // For example, SMALL gives 0.85, so a 20.sp style renders at 17.sp; NORMAL leaves the default
    // sizes unchanged.
    val scale = when (fontSize) {
        FontSize.SMALL -> 0.85f
        FontSize.NORMAL -> 1.0f
        FontSize.LARGE -> 1.15f
    }

    // scaledTypography runs again on each recomposition of LFM2Theme, producing new Typography
    // objects each time.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = scaledTypography(scale),
        content = content
    )
}
