/*
 * Composable label that shows the localized name of one FontSize value as Text.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelmelio.lfm2.R
import com.pelmelio.lfm2.data.local.preferences.FontSize

internal class FontSizeLabel(private val size: FontSize) {
    @Composable operator fun invoke() {
                        Text(
                            when (size) {
                                FontSize.SMALL -> stringResource(R.string.font_size_small)
                                FontSize.NORMAL -> stringResource(R.string.font_size_normal)
                                FontSize.LARGE -> stringResource(R.string.font_size_large)
                            }
                        )
    }
}
