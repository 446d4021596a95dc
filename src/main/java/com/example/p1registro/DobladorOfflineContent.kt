/*
 * Draws a form for a ticket's puesto and dorsal, plus a switch for arrival mode. All state lives
 * in holders passed in by the caller, and this class only reads and writes them. Every edit or
 * mode change calls clearMessage, so old feedback disappears once the user acts. In arrival mode
 * the dorsal field is disabled. The switch is locked while procesando is true.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The class keeps no state of its own. Each field is a caller-owned holder, so writes here
 * recompose any other composable that reads the same holder.
 */
class DobladorOfflineContent(
    private val puesto: MutableState<String>,
    private val mensaje: MutableState<String>,
    private val okMessage: MutableState<Boolean>,
    private val dorsal: MutableState<String>,
    private val modoLlegada: MutableState<Boolean>,
    private val pendingLlegadas: SnapshotStateList<PendingOfflineTime>,
    private val procesando: MutableState<Boolean>
) {
    /**
     * This is an operator extension on ColumnScope, so it can only be called where a ColumnScope
     * receiver is in scope. The body never uses that receiver and builds its own padded Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Text("Datos del ticket", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(12.dp))
            // Puesto takes any text unfiltered; only the message is reset on each change.
            OutlinedTextField(value = puesto.value, onValueChange = {
                puesto.value = it; clearMessage(); }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Puesto") }, singleLine = true)
            Spacer(modifier = Modifier.height(12.dp))
            // The number keyboard is only a hint, so onValueChange strips every non-digit: typing
            // "12a3" stores "123", and pasting "A-45" stores "45".
            OutlinedTextField(
                value = dorsal.value,
                onValueChange = {
                    dorsal.value = it.filter(Char::isDigit)
                    clearMessage()
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Dorsal") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                enabled = !modoLlegada.value
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the labels the width left over after the Switch, keeping the
                // Switch at its own size on the right.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Modo llegada", style = MaterialTheme.typography.titleSmall)
                    Text(
                        text = "Primero marca horas y luego asigna dorsales.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Turning arrival mode on or off empties pendingLlegadas, so times marked in one
                // mode are never carried into the other. The switch is locked while procesando is
                // true, so the list cannot be cleared during processing.
                Switch(checked = modoLlegada.value, onCheckedChange = {
                    modoLlegada.value = it
                    // Changing mode discards arrival times not yet assigned
                    pendingLlegadas.clear()
                    clearMessage()
                }, enabled = !procesando.value,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.onSecondary,
                        checkedTrackColor = MaterialTheme.colorScheme.secondary,
                        uncheckedThumbColor = MaterialTheme.colorScheme.onPrimary,
                        uncheckedTrackColor = MaterialTheme.colorScheme.primary
                    ))
            }
        }
    }

    /**
     * Both values are reset together, so okMessage is never left true alongside an empty mensaje.
     */
    private fun clearMessage() {
        mensaje.value = ""
        okMessage.value = false
    }
}
