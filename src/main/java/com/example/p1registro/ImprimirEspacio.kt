package com.example.p1registro

/**
 * Sends a blank feed to the printer; any exception becomes a failed state with an "Error:"
 * message.
 */
private suspend fun imprimirEspacio(
    context: android.content.Context,
    okMessage: androidx.compose.runtime.MutableState<Boolean>,
    mensaje: androidx.compose.runtime.MutableState<String>,
    procesando: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val result = PrinterManager.printEspacio(context)
        okMessage.value = result.ok
        mensaje.value = result.message
    } catch (e: Exception) {
        okMessage.value = false
        mensaje.value = "Error: ${e.message ?: "desconocido"}"
    } finally {
        // Cleared in every case so the screen leaves its busy state.
        procesando.value = false
    }
}
