/*
 * Composable label that shows the localized name of one ResponseLength value as Text, in the same
 * way as FontSizeLabel and ThemeModeLabel.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelmelio.lfm2.R
import com.pelmelio.lfm2.data.local.preferences.ResponseLength

internal class ResponseLengthLabel(private val length: ResponseLength) {
    @Composable operator fun invoke() {
                        Text(
                            when (length) {
                                ResponseLength.BRIEF -> stringResource(R.string.response_length_brief)
                                ResponseLength.STANDARD -> stringResource(R.string.response_length_standard)
                                ResponseLength.DETAILED -> stringResource(R.string.response_length_detailed)
                            }
                        )
    }
}
