package com.example.p1registro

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
