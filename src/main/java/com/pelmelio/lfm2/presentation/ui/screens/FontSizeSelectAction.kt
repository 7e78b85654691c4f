/*
 * Binds one FontSize to the change callback, giving a no-argument handler that selects that size.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import com.pelmelio.lfm2.data.local.preferences.FontSize

internal class FontSizeSelectAction(
    private val onFontSizeChanged: (FontSize) -> Unit,
    private val size: FontSize
) : Function0<Unit> {
    override operator fun invoke() = onFontSizeChanged(size)
}
