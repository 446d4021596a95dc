/*
 * Draws a read-only text field that shows the current puesto and a menu that lists the given
 * puestos. The caller owns all four states: the field only reads selectedPuesto, and the menu
 * items are the only place that writes it. This code only ever sets expanded to false. Opening the
 * menu is left to whatever toggles expanded, such as the enclosing ExposedDropdownMenuBox.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Puesto chooser of DobladorSubidaContent, like Pag2DropdownContent; no choice yet shows an empty
 * field, and choosing a puesto clears the message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.PuestoDropdownContent(
    selectedPuesto: MutableState<String?>,
    expanded: MutableState<Boolean>,
    puestos: List<String>,
    mensaje: MutableState<String?>,
    okMessage: MutableState<Boolean>
) {
    // onValueChange ignores input and readOnly blocks typing, so the shown value changes only
    // through the menu items below; menuAnchor lets the enclosing box place the menu against this
    // field.
    OutlinedTextField(
        value = selectedPuesto.value ?: "",
        onValueChange = {},
        readOnly = true,
        label = { Text("Puesto") },
        placeholder = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
    )

    // Dismissing, for example by tapping outside, only collapses the menu and leaves the selection
    // and the message as they were.
    DropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false }
    ) {
        // Items appear in list order, and an empty list gives an empty menu. A click stores the
        // puesto, closes the menu and then clears the message.
        puestos.forEach { puesto ->
            DropdownMenuItem(
                text = { Text(puesto) },
                onClick = {
                    selectedPuesto.value = puesto
                    expanded.value = false
                    clearMessage(mensaje, okMessage)
                },
            )
        }
    }
}
