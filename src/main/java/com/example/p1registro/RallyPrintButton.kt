/*
 * Dialog button that starts a local print: clicking closes the list-source dialog, checks the race
 * id and selected point through validateBase, and, if that returns a pair, hands both parts to
 * imprimirTodoLocal together with the launcher, scope and processing flag.
 */
package com.example.p1registro

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RallyPrintButton(
    private val idCarrera: String,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val showListadoSourceDialog: MutableState<Boolean>,
    private val mensaje: MutableState<String?>,
    private val okMessage: MutableState<Boolean>,
    private val selectedPunto: MutableState<RallyPuntoDto?>,
    private val procesando: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When validateBase returns null the click ends with the dialog already closed and no
        // print started.
        TextButton(onClick = {
            showListadoSourceDialog.value = false
            val base = validateBase(idCarrera, mensaje, okMessage, selectedPunto) ?: return@TextButton
            imprimirTodoLocal(scope, launcher, context, procesando, okMessage, mensaje, base.first, base.second)
        }) { Text("Imprimir local") }
        }
}
