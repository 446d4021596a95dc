/*
 * Builds a padded, top-aligned form column with a puesto dropdown, a dorsal field and an hour
 * field. Every value lives in MutableState holders owned by the caller, so each edit writes
 * straight back to them and triggers recomposition. The dorsal and hour edits also call
 * clearMessage with the shared mensaje and okMessage holders, so any shown result resets once the
 * user changes input.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The opt-in is needed because ExposedDropdownMenuBox is experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DobladorSubidaContent(
    expanded: MutableState<Boolean>,
    selectedPuesto: MutableState<String?>,
    puestos: List<String>,
    mensaje: MutableState<String?>,
    okMessage: MutableState<Boolean>,
    dorsal: MutableState<String>,
    horaDigits: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // onExpandedChange ignores the value it is given and flips the shared holder instead;
        // PuestoDropdownContent receives the same expanded holder.
        ExposedDropdownMenuBox(
            expanded = expanded.value,
            onExpandedChange = { expanded.value = !expanded.value }
        ) {
            PuestoDropdownContent(
                selectedPuesto,
                expanded,
                puestos,
                mensaje,
                okMessage
            )
        }

        Spacer(Modifier.height(12.dp))

        // Each change keeps only digit characters, so pasting "12a3" stores "123"; clearing the
        // field stores an empty string.
        OutlinedTextField(
            value = dorsal.value,
            onValueChange = { input ->
                dorsal.value = input.filter { it.isDigit() }
                clearMessage(mensaje, okMessage)
            },
            label = { Text("Dorsal") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )

        Spacer(Modifier.height(12.dp))

        // horaDigits is passed in unchanged and replaced by whatever string HourMaskField reports.
        HourMaskField(
            valueDigits = horaDigits.value,
            onValueDigitsChange = { digits ->
                horaDigits.value = digits
                clearMessage(mensaje, okMessage)
            },
            label = "Hora",
            placeholder = "hh:mm:ss.mmm",
            modifier = Modifier.fillMaxWidth()
        )
    }
}
