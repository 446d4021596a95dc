/*
 * Draws one editable card for a pending offline arrival time and ties its controls to state the
 * caller owns. The dorsal field and the delete button change the shared pendingLlegadas list,
 * matching entries by id. The print button reads puestoState and the item's dorsal, validates
 * both, and then hands off to imprimirDorsalHora. The shared procesandoState disables both
 * buttons, and the message state is cleared on each edit so old feedback does not stay on screen.
 */
package com.example.p1registro

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every field is a reference the caller passes in, so changes made here
 * show up in the caller's list and flags.
 */
private class DobladorOfflinePendingCard(
    private val item: PendingOfflineTime,
    private val pendingLlegadas: SnapshotStateList<PendingOfflineTime>,
    private val mensajeState: MutableState<String>,
    private val okMessageState: MutableState<Boolean>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val procesandoState: MutableState<Boolean>,
    private val puestoState: MutableState<String>,
    private val dorsalState: MutableState<String>
) {
    // Contenido de la tarjeta de un tiempo pendiente
    @Composable
    operator fun invoke(
        contentScope: ColumnScope
    ) {
        // The hora and dorsal shown here come from the item this card was built with. A dorsal
        // edit replaces the list entry with a copy instead of changing item. Typing "12a3" stores
        // "123". If the id is no longer in the list, indexOfFirst gives -1 and nothing is written,
        // but the message is still cleared.
        Column(modifier = Modifier.padding(12.dp), content = {
            val itemHora = item.hora
            val itemDorsal = item.dorsal
            val itemProcessing = procesandoState.value

            Text(text = itemHora, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = itemDorsal,
                onValueChange = { text ->
                    val filteredDorsal = text.filter { it.isDigit() }
                    val index = pendingLlegadas.indexOfFirst { it.id == item.id }
                    if (index >= 0) pendingLlegadas[index] = item.copy(dorsal = filteredDorsal)
                    clearMessage(
                        mensajeState = mensajeState,
                        okMessageState = okMessageState
                    )
                },
                label = { Text(text = "Dorsal") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The puesto is checked before the dorsal, so when the puesto is bad the dorsal is
                // never validated. Both validators signal failure by returning null.
                Button(
                    onClick = {
                        val puesto = validatePuesto(
                            puestoState = puestoState,
                            mensajeState = mensajeState,
                            okMessageState = okMessageState
                        )
                        if (puesto != null) {
                            // This checks itemDorsal, the value read at the last composition, not
                            // a fresh read from pendingLlegadas.
                            val dorsalNum = validatePendingDorsal(
                                mensajeState = mensajeState,
                                okMessageState = okMessageState,
                                dorsalText = itemDorsal
                            )
                            if (dorsalNum != null) {
                                // Removing the entry is passed in as updateUiOnSync instead of
                                // being done here, so the entry stays in the list unless
                                // imprimirDorsalHora invokes that callback. The removal matches by
                                // id, so it still finds an entry that a dorsal edit replaced with
                                // a copy.
                                imprimirDorsalHora(
                                    scope = scope,
                                    launcher = launcher,
                                    context = context,
                                    procesandoState = procesandoState,
                                    okMessageState = okMessageState,
                                    mensajeState = mensajeState,
                                    dorsalState = dorsalState,
                                    puesto = puesto,
                                    dorsal = dorsalNum,
                                    hora = itemHora,
                                    updateUiOnSync = {
                                        pendingLlegadas.removeAll { it.id == item.id }
                                    }
                                )
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !itemProcessing
                ) { Text(text = "Imprimir e intentar subir") }
                // Removes the entry by id at once, with no confirmation. Like the print button, it
                // is disabled while procesandoState is true, so an entry cannot be deleted while a
                // print is in progress.
                OutlinedButton(
                    onClick = {
                        // eliminar pendiente
                        pendingLlegadas.removeAll { it.id == item.id }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !itemProcessing
                ) { Text(text = "Eliminar") }
            }
        })
    }
}
