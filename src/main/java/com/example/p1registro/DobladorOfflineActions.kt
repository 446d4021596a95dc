package com.example.p1registro

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The steps DobladorOfflineScreen does inline, on hoisted state, for DobladorOfflinePendingCard
 * (and clearMessage for DobladorSubidaContent). An empty mensajeState means no message.
 */
fun clearMessage(mensajeState: MutableState<String>, okMessageState: MutableState<Boolean>) {
    mensajeState.value = ""
    okMessageState.value = false
}

@JvmName("clearNullableMessage")
fun clearMessage(mensaje: MutableState<String?>, okMessage: MutableState<Boolean>) {
    mensaje.value = null
    okMessage.value = false
}

// The trimmed name, or null with the error message set when it is blank.
fun validatePuesto(
    puestoState: MutableState<String>,
    mensajeState: MutableState<String>,
    okMessageState: MutableState<Boolean>
): String? {
    val p = puestoState.value.trim()
    if (p.isBlank()) {
        mensajeState.value = "Introduce el nombre del puesto."
        okMessageState.value = false
        return null
    }
    return p
}

// Accepts only a positive integer after trimming; otherwise sets the error message.
fun validatePendingDorsal(
    mensajeState: MutableState<String>,
    okMessageState: MutableState<Boolean>,
    dorsalText: String
): Int? {
    val d = dorsalText.trim().toIntOrNull()
    if (d != null && d >= 1) {
        return d
    }
    mensajeState.value = "Dorsal inválido."
    okMessageState.value = false
    return null
}

// Prints the dorsal with its time and, only if it printed, stores it locally and runs updateUiOnSync.
fun imprimirDorsalHora(
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    procesandoState: MutableState<Boolean>,
    okMessageState: MutableState<Boolean>,
    mensajeState: MutableState<String>,
    dorsalState: MutableState<String>,
    puesto: String,
    dorsal: Int,
    hora: String,
    updateUiOnSync: () -> Unit
) {
    pedirPermisoBluetooth(context, launcher)
    procesandoState.value = true
    scope.launch {
        try {
            val r = PrinterManager.printRallyDoblado(context, dorsal, hora)
            okMessageState.value = r.ok
            mensajeState.value = r.message
            if (r.ok) {
                RallyLocalStore.add(
                    context,
                    RallyLocalRegistro(null, null, puesto, dorsal, hora, "DOBLADOR_OFFLINE", System.currentTimeMillis())
                )
                dorsalState.value = ""
                updateUiOnSync()
            }
        } catch (e: Exception) {
            okMessageState.value = false
            mensajeState.value = "Error: ${e.message ?: "desconocido"}"
        } finally {
            procesandoState.value = false
        }
    }
}
