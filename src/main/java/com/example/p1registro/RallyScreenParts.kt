package com.example.p1registro

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pieces of RallyScreen called from its fragments (punto chooser, dialog buttons).

/** Text of the chosen punto; empty without one, so the placeholder shows. */
internal fun selectedPuestoLabel(punto: RallyPuntoDto?): String =
    if (punto == null) "" else "${punto.codigo} - ${punto.nombre}"

@Composable
internal fun RallyScreenLabel() {
    Text("Punto")
}

/** A progress indicator while the itinerary loads. */
@Composable
internal fun RallyScreenTrailingIcon(loading: MutableState<Boolean>) {
    if (loading.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    }
}

@Composable
internal fun RallyScreenEmptyLoadingItem() {
    Text("Cargando puntos...")
}

@Composable
internal fun RallyScreenEmptyPuntosItem() {
    Text("Sin puntos en el itinerario")
}

@Composable
internal fun RallyScreenPuntoItem(dto: RallyPuntoDto) {
    Text("${selectedPuestoLabel(dto)} (${dto.tipoPunto})")
}

// The punto chooser's name for clearMessage.
internal fun clearFormMessage(mensaje: MutableState<String?>, okMessage: MutableState<Boolean>) =
    clearMessage(mensaje, okMessage)

/**
 * Dorsales kept on the phone for this race and punto that still wait for the server; null when
 * none is left.
 */
internal fun refreshPendingDorsales(
    idCarrera: String,
    scope: CoroutineScope,
    selectedPunto: MutableState<RallyPuntoDto?>,
    pendingDorsalesText: MutableState<String?>,
    context: Context
) {
    val id = idCarrera.toIntOrNull()
    val punto = selectedPunto.value
    scope.launch {
        val dorsales = if (id == null || punto == null) emptyList()
        else RallyLocalStore.findPendingDorsales(context, id, punto.codigo)
        pendingDorsalesText.value =
            if (dorsales.isEmpty()) null else "Pendientes de subir: ${dorsales.joinToString(", ")}"
    }
}

/**
 * A numeric race id and the chosen punto, or null with the message set.
 */
internal fun validateBase(
    idCarrera: String,
    mensaje: MutableState<String?>,
    okMessage: MutableState<Boolean>,
    selectedPunto: MutableState<RallyPuntoDto?>
): Pair<Int, RallyPuntoDto>? {
    val id = idCarrera.trim().toIntOrNull()
    val punto = selectedPunto.value
    mensaje.value = when {
        id == null -> "Carrera no válida."
        punto == null -> "Selecciona un punto."
        else -> return id to punto
    }
    okMessage.value = false
    return null
}

/**
 * Asks for BLUETOOTH_CONNECT (API 31+) without waiting; the launcher's callback only reports a
 * denial. Used by RallyScreen, Pag3 and imprimirDorsalHora.
 */
internal fun pedirPermisoBluetooth(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.BLUETOOTH_CONNECT)
    }
}

/** Listado of the records the phone keeps for the punto. */
internal fun imprimirTodoLocal(
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    procesando: MutableState<Boolean>,
    okMessage: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    idCarrera: Int,
    punto: RallyPuntoDto
) {
    pedirPermisoBluetooth(context, launcher)
    procesando.value = true
    scope.launch {
        imprimirRallyListadoPuesto(context, idCarrera, punto.codigo, punto.nombre, okMessage, mensaje, procesando)
    }
}

/**
 * Shows a listado's print result; when the printer failed in a way that allows it, the listado is
 * saved as a file in Documents instead.
 */
internal suspend fun finishListadoPrint(
    context: Context,
    okMessage: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    puesto: String,
    registros: List<RallyPrintRegistro>,
    result: PrinterManager.PrintResult
) {
    if (!PrinterManager.canExportInsteadOfPrint(result)) {
        okMessage.value = result.ok
        mensaje.value = result.message
        return
    }
    val uri = PrintFileExporter.savePuestoText(
        context, puesto, PrinterManager.buildRallyListadoPuestoText(puesto, registros)
    )
    // Shown as a success because a file was produced even though nothing printed.
    okMessage.value = true
    mensaje.value = "No se pudo imprimir. Archivo creado: $uri"
}
