/*
 * No-argument callback that closes the add dialog by setting its shared flag to false.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import androidx.compose.runtime.MutableState

internal class HideAddDialogAction(private val showAddDialog: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() { showAddDialog.value = false }
}
