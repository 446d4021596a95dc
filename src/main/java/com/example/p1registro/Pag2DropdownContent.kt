/*
 * Shows a read-only outlined field that anchors a dropdown of positions. The selection and the
 * open/closed flag are caller-owned MutableState, which this content updates when an item is
 * picked or the menu is dismissed.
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
 * menuAnchor() exists only in ExposedDropdownMenuBoxScope, so this must run inside that box, and
 * that scope API needs the experimental opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.Pag2DropdownContent(
    selectedPuesto: MutableState<String>,
    expanded: MutableState<Boolean>,
    puestos: List<String>
) {
    // Read-only field: the value only changes through the dropdown items
    OutlinedTextField(
        value = selectedPuesto.value,
        onValueChange = {},
        readOnly = true,
        label = { Text("Puesto Solicitado") },
        placeholder = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
    )

    // Dismissal only closes the menu, and the selection stays as it was.
    DropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false }
    ) {
        // Items follow list order. An empty list shows an empty menu, and a duplicate name shows
        // twice but sets the same value.
        puestos.forEach { puesto ->
            DropdownMenuItem(
                text = { Text(puesto) },
                onClick = {
                    selectedPuesto.value = puesto
                    expanded.value = false
                },
            )
        }
    }
}
