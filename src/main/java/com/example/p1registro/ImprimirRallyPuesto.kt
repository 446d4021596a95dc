package com.example.p1registro

import androidx.compose.runtime.MutableState

/**
 * Prints one puesto label and reports the outcome through the given states; procesando is always
 * cleared on exit, so the caller's busy flag cannot stay stuck.
 */
private suspend fun imprimirRallyPuesto(
    context: android.content.Context,
    puestoText: String,
    okMessage: androidx.compose.runtime.MutableState<Boolean>,
    mensaje: androidx.compose.runtime.MutableState<String>,
    procesando: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val result = PrinterManager.printRallyPuesto(context, puestoText)

        okMessage.value = result.ok
        mensaje.value = result.message

    } catch (e: Exception) {
        okMessage.value = false
        // A null exception message shows as "desconocido" rather than "null".
        mensaje.value = "Error: ${e.message ?: "desconocido"}"
    } finally {
        procesando.value = false
    }
}

/**
 * Result and message are always set, even on exception, and procesando is reset in finally.
 */
internal suspend fun ImprimirRallyPuesto(
    context: android.content.Context,
    puesto: String,
    okMessage: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    procesando: MutableState<Boolean>
) {
    try {
        val res = PrinterManager.printRallyPuesto(context, puesto)
        okMessage.value = res.ok
        mensaje.value = res.message
    } catch (e: Exception) {
        okMessage.value = false
        mensaje.value = "Error: ${e.message ?: "desconocido"}"
    } finally {
        procesando.value = false
    }
}
