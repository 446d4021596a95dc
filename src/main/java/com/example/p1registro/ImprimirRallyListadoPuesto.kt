/*
 * Prints the list of dorsales recorded at one puesto. It loads the matching records from
 * RallyLocalStore, reduces each one to its dorsal and hora, sends them to PrinterManager, and
 * hands the print result to finishListadoPrint. The caller's MutableState holders report the
 * outcome, and procesando is cleared in finally whether the work succeeded or threw.
 */
package com.example.p1registro

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun imprimirRallyListadoPuesto(
    context: Context,
    idCarrera: Int?,
    codigoPunto: String?,
    puestoText: String,
    okMessage: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    procesando: MutableState<Boolean>
) {
    try {
        // Filters by race and punto code; a record kept without a code matches by the puesto's name.
        val dorsales = RallyLocalStore.findByPuesto(
            context = context,
            idCarrera = idCarrera,
            codigoPunto = codigoPunto,
            nombrePuesto = puestoText
        )

        val registros = dorsales.map {
            RallyPrintRegistro(dorsal = it.dorsal, hora = it.hora)
        }

        val result = PrinterManager.printRallyListadoPuesto(
            context = context,
            puesto = puestoText,
            registros = registros
        )

        finishListadoPrint(
            context = context,
            okMessage = okMessage,
            mensaje = mensaje,
            puesto = puestoText,
            registros = registros,
            result = result
        )
    } catch (e: Exception) {
        // Any exception from the lookup or the printing becomes a failure message. A null
        // exception message shows as "desconocido".
        okMessage.value = false
        mensaje.value = "Error: ${e.message ?: "desconocido"}"
    } finally {
        procesando.value = false
    }
}
