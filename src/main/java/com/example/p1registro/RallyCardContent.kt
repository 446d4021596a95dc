/*
 * Lays out the body of a rally card: a 16 dp padded column holding an exposed dropdown menu box
 * whose contents come from RallyScreenDropdownContent. The caller builds this object with its
 * state holders, then calls it like a function with a column scope, and control runs column, then
 * box, then dropdown content. Expansion, selection, loading, pending arrivals and messages all
 * live in MutableState and SnapshotStateList holders, so recomposition follows writes made by any
 * code that shares them.
 */
package com.example.p1registro

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Card body as a class whose invoke takes the card's ColumnScope, so a card's content calls it with
 * its scope. It holds no state of its own; every field is hoisted state shared with the
 * dropdown, which reads and writes it directly.
 */
internal class RallyCardContent(
    private val expandedPuesto: MutableState<Boolean>,
    private val selectedPunto: MutableState<RallyPuntoDto?>,
    private val loading: MutableState<Boolean>,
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
    /**
     * The opt-in is needed because ExposedDropdownMenuBox belongs to the experimental Material 3
     * API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                // The requested state is ignored; the menu simply toggles
                ExposedDropdownMenuBox(
                    expanded = expandedPuesto.value,
                    onExpandedChange = { expandedPuesto.value = !expandedPuesto.value }
                ) {
                    // A new content object is built on each composition of the box lambda and
                    // invoked at once with the box's receiver scope, so it gets the same state
                    // holders this class received rather than copies of their current values.
                    RallyScreenDropdownContent(
                        selectedPunto = selectedPunto,
                        loading = loading,
                        expandedPuesto = expandedPuesto,
                        puntos = puntos,
                        idCarrera = idCarrera,
                        scope = scope,
                        context = context,
                        pendingLlegadas = pendingLlegadas,
                        masterSalidaHoraDigits = masterSalidaHoraDigits,
                        lastDobladoRegistro = lastDobladoRegistro,
                        mensaje = mensaje,
                        okMessage = okMessage,
                        pendingDorsalesText = pendingDorsalesText
                    )(this)
                }
            }
        }
}
