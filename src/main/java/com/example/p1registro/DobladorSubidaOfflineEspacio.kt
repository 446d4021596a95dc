package com.example.p1registro

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Prints a blank spacer and reports the outcome through [okMessage] and [mensaje];
 * [procesando] is always cleared at the end.
 */
internal suspend fun imprimirEspacio(
    context: Context,
    okMessage: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    procesando: MutableState<Boolean>,
) {
    try {
        val result = PrinterManager.printEspacio(context)
        okMessage.value = result.ok
        mensaje.value   = result.message
    } catch (e: Exception) {
        okMessage.value = false
        mensaje.value   = "Error: ${e.message ?: "desconocido"}"
    } finally {
        // Cleared even on failure, so the caller can print again.
        procesando.value = false
    }
}
