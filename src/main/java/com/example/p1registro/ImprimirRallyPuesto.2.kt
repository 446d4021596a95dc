package com.example.p1registro

import androidx.compose.runtime.MutableState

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
