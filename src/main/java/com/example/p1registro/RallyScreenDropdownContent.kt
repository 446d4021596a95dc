/*
 * Renders a read-only text field anchored to an exposed dropdown menu for picking one
 * RallyPuntoDto from puntos, reading and writing Compose state owned by the caller. The field
 * shows the current selection and is disabled while loading. The menu shows a disabled placeholder
 * while loading or when the list is empty, and otherwise one item per entry. Choosing an item
 * stores it, clears the pending arrivals, master departure digits, last doblado registro and form
 * message, closes the menu, and then calls refreshPendingDorsales for the new selection.
 */
package com.example.p1registro

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * All state holders are passed in rather than created here, so each write below is seen by any
 * other composable that reads the same MutableState or SnapshotStateList.
 */
internal class RallyScreenDropdownContent(
    private val selectedPunto: MutableState<RallyPuntoDto?>,
    private val loading: MutableState<Boolean>,
    private val expandedPuesto: MutableState<Boolean>,
    private val puntos: MutableState<List<RallyPuntoDto>>,
    private val idCarrera: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val pendingLlegadas: SnapshotStateList<PendingRallyTime>,
    private val masterSalidaHoraDigits: MutableState<String>,
    private val lastDobladoRegistro: MutableState<RallyLocalRegistro?>,
    private val mensaje: MutableState<String?>,
    private val okMessage: MutableState<Boolean>,
    private val pendingDorsalesText: MutableState<String?>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(boxScope: ExposedDropdownMenuBoxScope) {
        // onValueChange does nothing because the field is read-only, so the shown text changes
        // only when selectedPunto is set.
        OutlinedTextField(
            value = selectedPuestoLabel(selectedPunto.value),
            onValueChange = {},
            readOnly = true,
            label = { RallyScreenLabel() },
            trailingIcon = { RallyScreenTrailingIcon(loading) },
            modifier = with(boxScope) { Modifier.menuAnchor() }
                .fillMaxWidth(),
            enabled = !loading.value
        )
        DropdownMenu(
            expanded = expandedPuesto.value,
            onDismissRequest = { expandedPuesto.value = false }
        ) {
            ItemsContent()
        }
    }

    @Composable
    private fun ColumnScope.ItemsContent() {
        // Loading is checked before emptiness, so a list that is still empty while loading shows
        // the loading item, not the empty one.
        if (loading.value) {
            DropdownMenuItem(
                text = { RallyScreenEmptyLoadingItem() },
                onClick = {},
                enabled = false
            )
            return
        }
        if (puntos.value.isEmpty()) {
            DropdownMenuItem(
                text = { RallyScreenEmptyPuntosItem() },
                onClick = {},
                enabled = false
            )
            return
        }
        // selectedPunto is set first, so refreshPendingDorsales, which receives that state, works
        // with the newly chosen punto.
        puntos.value.forEach { dto ->
            DropdownMenuItem(
                text = {
                    RallyScreenPuntoItem(dto)
                },
                onClick = {
                    selectedPunto.value = dto
                    pendingLlegadas.clear()
                    masterSalidaHoraDigits.value = ""
                    lastDobladoRegistro.value = null
                    expandedPuesto.value = false
                    clearFormMessage(mensaje, okMessage)
                    refreshPendingDorsales(
                        idCarrera = idCarrera,
                        scope = scope,
                        selectedPunto = selectedPunto,
                        pendingDorsalesText = pendingDorsalesText,
                        context = context
                    )
                }
            )
        }
    }
}
