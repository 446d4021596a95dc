/*
 * Confirm button for a dialog, used as a composable lambda: clicking hides the dialog, runs the
 * stored pending action if one is set, then clears it so it cannot run twice.
 */
package com.example.p1registro

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RallyConfirmButton(
    private val showConfirm: MutableState<Boolean>,
    private val pendingAction: MutableState<(() -> Unit)?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = {
            showConfirm.value = false
            pendingAction.value?.invoke()
            pendingAction.value = null
        }) { Text("Continuar") }
    }
}
