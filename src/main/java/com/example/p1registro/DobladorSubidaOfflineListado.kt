package com.example.p1registro

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Prints the list of offline records stored for [puesto] and reports the outcome
 * through [okMessage] and [mensaje]; [procesando] is always cleared at the end.
 */
internal suspend fun imprimirListadoPuesto(
    context: Context,
    puesto: String,
    okMessage: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    procesando: MutableState<Boolean>,
) {
    try {
        // Every record stored for the puesto is printed; only dorsal and hora are passed on to the
        // printer.
        val registros = SubidaOfflineStore.findByPuesto(context, puesto)
        val rallyRegs = registros.map { RallyPrintRegistro(it.dorsal, it.hora) }
        val result = PrinterManager.printRallyListadoPuesto(context, puesto, rallyRegs)
        okMessage.value = result.ok
        mensaje.value   = result.message
    } catch (e: Exception) {
        okMessage.value = false
        // A failure with no message still yields readable text instead of "null".
        mensaje.value   = "Error: ${e.message ?: "desconocido"}"
    } finally {
        // Runs on success and failure alike, so the busy flag is never left set.
        procesando.value = false
    }
}
