/*
 * No-argument callback that opens the add dialog by setting the shared flag to true.
 */
package com.pelmelio.lfm2.presentation.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowAddDialogAction(private val showAddDialog: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() { showAddDialog.value = true }
}
