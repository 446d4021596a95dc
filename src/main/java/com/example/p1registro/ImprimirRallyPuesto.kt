/*
 * Prints a single puesto through PrinterManager and copies the result's ok flag and message into
 * the caller's state. An exception becomes an error message, and procesando is reset to false in
 * finally.
 */
package com.example.p1registro

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun imprimirRallyPuesto(
    context: Context,
    puestoText: String,
    okMessage: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    procesando: MutableState<Boolean>
) {
    try {
        val result = PrinterManager.printRallyPuesto(context, puestoText)

        okMessage.value = result.ok
        mensaje.value = result.message

    } catch (e: Exception) {
        okMessage.value = false
        mensaje.value = "Error: ${e.message ?: "desconocido"}"
    } finally {
        procesando.value = false
    }
}
