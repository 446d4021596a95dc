/*
 * Loads the race itinerary once, lets the user pick a punto and mode, and registers dorsales
 * through one path: iniciarRegistro fixes the hour, checks the carnet, and may defer to a confirm
 * dialog through pendingAction; registrar does the server call or print, and in DOBLADO mode calls
 * subirPendientes, which refreshes the pending-dorsales text. The procesando flag is raised before
 * any network or printer work and lowered by its finally blocks, and while it is up every input
 * and button is disabled. Arrival cards hold hours taken in advance that are later registered with
 * their own hour. Listados print either from the phone (RallyPrintButton) or from the server panel
 * (imprimirListadoApi).
 */
package com.example.p1registro

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

/**
 * A rally race at one punto of its itinerary. MASTER registers each dorsal on the server and then
 * prints it; DOBLADO prints, keeps the record on the phone and uploads it, leaving it queued when
 * the upload fails. State shared with the rally fragments is held as MutableState objects.
 */
@Composable
fun RallyScreen(navController: NavHostController, idCarrera: String) {
    // Used by the printer, the local store, the upload helpers and the permission check.
    val context = LocalContext.current
    // Coroutines launched here belong to this composition and are cancelled when the screen leaves
    // it.
    val scope = rememberCoroutineScope()

    val expandedPuesto = remember { mutableStateOf(false) }
    // Stays null until a punto is picked; validateBase rejects registration and printing while it
    // is null.
    val selectedPunto = remember { mutableStateOf<RallyPuntoDto?>(null) }
    // Starts true so the chooser shows its loading item; the LaunchedEffect's finally clears it
    // whether the load worked or not.
    val loading = remember { mutableStateOf(true) }
    val puntos = remember { mutableStateOf<List<RallyPuntoDto>>(emptyList()) }
    // A snapshot list, so adding, removing or replacing a card recomposes the list; cards are
    // matched by id, never by position.
    val pendingLlegadas = remember { mutableStateListOf<PendingRallyTime>() }
    // Raw hhmm digits without a colon; only read in MASTER mode at a SALIDA punto, where exactly
    // four digits are required.
    val masterSalidaHoraDigits = remember { mutableStateOf("") }
    // Set only after a DOBLADO ticket printed, so it shows the last record that was kept on the
    // phone.
    val lastDobladoRegistro = remember { mutableStateOf<RallyLocalRegistro?>(null) }
    val mensaje = remember { mutableStateOf<String?>(null) }
    // Chooses the colour of mensaje: primary when true, error when false.
    val okMessage = remember { mutableStateOf(false) }
    // Null hides the retry-upload section.
    val pendingDorsalesText = remember { mutableStateOf<String?>(null) }
    val procesando = remember { mutableStateOf(false) }
    val showListadoSourceDialog = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }
    // A registration waiting for the user's confirmation; the cancel and dismiss handlers set it
    // back to null so a stale action cannot run later.
    val pendingAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    var confirmText by remember { mutableStateOf("") }
    var modo by remember { mutableStateOf(RallyMode.MASTER) }
    var dorsal by remember { mutableStateOf("") }

    // The callback only acts on a denial; a grant leaves the current message untouched.
    val requestBtPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            mensaje.value = "Permiso Bluetooth denegado. No se podrá imprimir."
            okMessage.value = false
        }
    }

    // The itinerary is loaded once per race; while it loads the chooser shows its loading item.
    LaunchedEffect(idCarrera) {
        // The effect is keyed on idCarrera, so a different race id loads its own itinerary.
        try {
            val id = idCarrera.toIntOrNull()
            if (id == null) {
                mensaje.value = "Carrera no válida."
            } else {
                puntos.value = ApiClient.api.getRallyItinerario(id).itinerario
            }
        } catch (e: Exception) {
            okMessage.value = false
            mensaje.value = "No se pudo cargar el itinerario: ${e.message ?: "desconocido"}"
        } finally {
            // Runs after both the success and the failure paths, so the loading indicator never
            // stays on.
            loading.value = false
        }
    }

    // Trims before parsing, so " 7 " gives 7, while "0", "-3" or "7a" set the error and give null.
    fun validateDorsal(text: String): Int? {
        val d = text.trim().toIntOrNull()
        if (d != null && d >= 1) return d
        mensaje.value = "Dorsal inválido."
        okMessage.value = false
        return null
    }

    // Sends every queued record (any race, any punto); what fails stays queued. Returns how many
    // are still waiting.
    suspend fun subirPendientes(): Int {
        var quedan = 0
        // Each record is sent with its own idCarrera and codigoPunto, not the screen's. A null in
        // either makes !! throw, and that throw lands in the catch, so the record counts as
        // remaining.
        for (r in RallyLocalStore.findPendingSync(context)) {
            try {
                val res = ApiClient.api.registrarControlRally(
                    r.idCarrera!!, r.codigoPunto!!, RallyRegistroControlBody(r.dorsal, r.hora, origen = r.origen)
                )
                // A null or false ok counts as remaining, and the record is not marked as synced.
                if (res.ok == true) RallyLocalStore.markSynced(context, r) else quedan++
            } catch (e: Exception) {
                quedan++
            }
        }
        // Refreshes the text for the race and punto shown now. The refresh runs in a launched
        // coroutine, so it may finish after this function returns.
        refreshPendingDorsales(idCarrera, scope, selectedPunto, pendingDorsalesText, context)
        return quedan
    }

    // onDone runs once the dorsal is registered: it clears the dorsal field or drops the card.
    suspend fun registrar(id: Int, punto: RallyPuntoDto, m: RallyMode, d: Int, hora: String, onDone: () -> Unit) {
        // The finally below lowers this again on every exit, the early returns included.
        procesando.value = true
        try {
            if (m == RallyMode.MASTER) {
                val res = ApiClient.api.registrarControlRally(id, punto.codigo, RallyRegistroControlBody(d, hora))
                // On a refusal onDone is not called, so the dorsal field or card keeps its value
                // for another try.
                if (res.ok != true) {
                    okMessage.value = false
                    mensaje.value = "El servidor no registró el dorsal $d."
                    return
                }
                // Called before printing, so a failed print does not undo the registration's
                // effect on the form; okMessage then follows the print result only.
                onDone()
                val p = PrinterManager.printRallyRegistro(context, d, hora)
                okMessage.value = p.ok
                mensaje.value = "Dorsal $d registrado a las $hora. ${p.message}"
            } else {
                // In DOBLADO mode nothing reaches the server before the ticket prints.
                val p = PrinterManager.printRallyDoblado(context, d, hora)
                okMessage.value = p.ok
                mensaje.value = p.message
                // Only a printed ticket is kept and queued for the server.
                if (!p.ok) return
                // The record carries origin "DOBLADO" and the current millis as its timestamp.
                val registro = RallyLocalRegistro(
                    id, punto.codigo, punto.nombre, d, hora, "DOBLADO", System.currentTimeMillis()
                )
                lastDobladoRegistro.value = registro
                // Queued before the upload attempt, so a failed upload leaves it waiting in the
                // store.
                RallyLocalStore.requestSync(context, registro)
                onDone()
                // subirPendientes catches its own failures, so this line always runs once the
                // record is queued. okMessage stays true from the print even when the record is
                // still pending.
                mensaje.value = if (subirPendientes() == 0) "${p.message}. Subido." else "${p.message}. Pendiente de subir."
            }
        } catch (e: HttpException) {
            // These catches mostly report the MASTER server call and the printer calls; 404 gets
            // its own wording, and any other code is shown as a number.
            okMessage.value = false
            mensaje.value = if (e.code() == 404) "Dorsal o punto no encontrado." else "Error HTTP ${e.code()}."
        } catch (e: IOException) {
            okMessage.value = false
            mensaje.value = "Sin conexión o timeout."
        } catch (e: Exception) {
            okMessage.value = false
            mensaje.value = "Error: ${e.message ?: "desconocido"}"
        } finally {
            procesando.value = false
        }
    }

    // The hour is taken at the tap: the card's, the typed salida hh:mm (MASTER at a SALIDA punto)
    // or the current one. The carnet is read first; an unauthorised dorsal or one already timed at
    // this punto asks before registering, and an unreadable carnet lets the registration go on.
    fun iniciarRegistro(dorsalText: String, horaCard: String?, onDone: () -> Unit) {
        // validateBase has already set the message when it returns null.
        val (id, punto) = validateBase(idCarrera, mensaje, okMessage, selectedPunto) ?: return
        val d = validateDorsal(dorsalText) ?: return
        val m = modo
        // Cards always use their own hour, so the typed salida hour applies only to the main
        // button in MASTER mode at a SALIDA punto.
        val salida = m == RallyMode.MASTER && horaCard == null && punto.tipoPunto == "SALIDA"
        // For example "093" is rejected; the field must hold all four digits.
        if (salida && masterSalidaHoraDigits.value.length != 4) {
            mensaje.value = "Introduce la hora de salida: hh:mm."
            okMessage.value = false
            return
        }
        // The hour is fixed here, before the carnet lookup and any dialog, so waiting on either
        // does not move it.
        val hora = horaCard
            ?: if (salida) hourMinuteDigitsToRallyHourString(masterSalidaHoraDigits.value) else currentHourString()
        // The request does not wait for an answer, so the registration goes on even while the
        // permission prompt is open.
        pedirPermisoBluetooth(context, requestBtPermission)
        // Raised before the carnet lookup, so no second tap can start a parallel registration.
        procesando.value = true
        scope.launch {
            val aviso = try {
                val carnet = ApiClient.api.getRallyCarnet(id, d).carnet
                // Only a control for this punto that already has a horaReal counts as a previous
                // time.
                val previo = carnet.controles.firstOrNull { it.codigo == punto.codigo && it.horaReal != null }
                when {
                    !carnet.autorizado -> "El dorsal $d no está autorizado."
                    previo != null -> "El dorsal $d ya tiene hora en ${punto.codigo}: ${previo.horaReal}."
                    else -> null
                }
            } catch (e: Exception) {
                // Any failure of the lookup, network or HTTP, is treated as no warning.
                null
            }
            if (aviso == null) {
                registrar(id, punto, m, d, hora, onDone)
                return@launch
            }
            // Lowered while the dialog is open; the confirmed action calls registrar, which raises
            // it again.
            procesando.value = false
            confirmText = "$aviso ¿Registrar igualmente?"
            // The lambda captures id, punto, mode, dorsal and hour from the tap, so changing the
            // mode or punto while the dialog is open does not affect it.
            pendingAction.value = { scope.launch { registrar(id, punto, m, d, hora, onDone) } }
            showConfirm.value = true
        }
    }

    // The server's panel: each dorsal's hora_real at this punto, by hour and then dorsal.
    fun imprimirListadoApi() {
        val (id, punto) = validateBase(idCarrera, mensaje, okMessage, selectedPunto) ?: return
        pedirPermisoBluetooth(context, requestBtPermission)
        procesando.value = true
        scope.launch {
            try {
                // Pilots with no control at this punto, or with a null horaReal there, are left
                // out of the listado.
                val registros = ApiClient.api.getRallyPanelControl(id).panel.mapNotNull { piloto ->
                    piloto.controles.firstOrNull { it.codigo == punto.codigo }?.horaReal
                        ?.let { RallyPrintRegistro(piloto.dorsal, it) }
                }.sortedWith(RallyPrintHoraThenDorsalComparator(RallyPrintHoraComparator()))
                // finishListadoPrint decides between showing the print result and exporting a
                // file.
                val r = PrinterManager.printRallyListadoPuesto(context, punto.nombre, registros)
                finishListadoPrint(context, okMessage, mensaje, punto.nombre, registros, r)
            } catch (e: Exception) {
                // Covers a failed panel fetch or a printer exception; finishListadoPrint is not
                // reached then.
                okMessage.value = false
                mensaje.value = "Error: ${e.message ?: "desconocido"}"
            } finally {
                procesando.value = false
            }
        }
    }

    // The back button and clock are drawn over the box, and the column below starts 88dp down so
    // it stays clear of them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        BotonVolver(navController = navController)

        ClockTopRight(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 48.dp, end = 4.dp)
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 88.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "Rally", style = MaterialTheme.typography.titleLarge)

            Spacer(modifier = Modifier.height(16.dp))

            Card(modifier = Modifier.fillMaxWidth()) {
                // RallyCardContent returns a function, which is invoked here with the card's
                // scope.
                RallyCardContent(
                    expandedPuesto, selectedPunto, loading, puntos, idCarrera, scope, context, pendingLlegadas,
                    masterSalidaHoraDigits, lastDobladoRegistro, mensaje, okMessage, pendingDorsalesText
                )(this)
            }

            Spacer(modifier = Modifier.height(12.dp))

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // One radio row for each RallyMode entry. Switching is blocked while
                        // procesando is up, and it clears the message.
                        RallyMode.entries.forEach { m ->
                            Row(
                                modifier = Modifier.selectable(
                                    selected = modo == m,
                                    enabled = !procesando.value,
                                    onClick = { modo = m; clearMessage(mensaje, okMessage) }
                                ),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // onClick is null so that taps are handled only by the row's
                                // selectable modifier.
                                RadioButton(selected = modo == m, onClick = null)
                                Text(m.label)
                                Spacer(modifier = Modifier.width(16.dp))
                            }
                        }
                    }

                    // Hiding the field keeps its digits, so returning to MASTER at a SALIDA punto
                    // shows the earlier value.
                    if (modo == RallyMode.MASTER && selectedPunto.value?.tipoPunto == "SALIDA") {
                        HourMinuteMaskField(
                            valueDigits = masterSalidaHoraDigits.value,
                            onValueDigitsChange = {
                                masterSalidaHoraDigits.value = it
                                clearMessage(mensaje, okMessage)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = "Hora de salida"
                        )
                    }

                    // Any text is accepted here and checked only by validateDorsal on
                    // registration, unlike the card fields, which keep only digits.
                    OutlinedTextField(
                        value = dorsal,
                        onValueChange = { dorsal = it; clearMessage(mensaje, okMessage) },
                        label = { Text("Dorsal") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        enabled = !procesando.value,
                        modifier = Modifier.fillMaxWidth()
                    )

                    lastDobladoRegistro.value?.let {
                        Text("Último doblado: dorsal ${it.dorsal} a las ${it.hora}", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // No card hour is passed, so the hour is the typed salida or the current time; the
            // dorsal field clears only after a registration succeeds.
            Button(
                onClick = { iniciarRegistro(dorsal, null) { dorsal = "" } },
                enabled = !procesando.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (procesando.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text("Registrar dorsal")
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Arrival hours first; each card then gets its dorsal and registers with its own hour.
            OutlinedButton(
                onClick = {
                    validateBase(idCarrera, mensaje, okMessage, selectedPunto) ?: return@OutlinedButton
                    pendingLlegadas.add(PendingRallyTime(id = System.nanoTime(), hora = currentHourString()))
                    clearMessage(mensaje, okMessage)
                },
                enabled = !procesando.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text("➕ Añadir hora de llegada") }

            // Each card keeps the hour taken when it was added. The punto is read only when the
            // card registers, so it can differ from the punto chosen when the card was added.
            for (pt in pendingLlegadas) {
                Spacer(modifier = Modifier.height(8.dp))
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("Hora: ${pt.hora}", style = MaterialTheme.typography.bodyMedium)
                            Spacer(modifier = Modifier.weight(1f))
                            OutlinedButton(
                                onClick = { pendingLlegadas.removeAll { it.id == pt.id } },
                                enabled = !procesando.value
                            ) { Text("Quitar") }
                        }
                        OutlinedTextField(
                            value = pt.dorsal,
                            onValueChange = { text ->
                                val index = pendingLlegadas.indexOfFirst { it.id == pt.id }
                                if (index >= 0) pendingLlegadas[index] = pt.copy(dorsal = text.filter(Char::isDigit))
                                clearMessage(mensaje, okMessage)
                            },
                            label = { Text("Dorsal") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            enabled = !procesando.value,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Button(
                            onClick = { iniciarRegistro(pt.dorsal, pt.hora) { pendingLlegadas.removeAll { it.id == pt.id } } },
                            enabled = !procesando.value,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Registrar con esta hora") }
                    }
                }
            }

            // The text lists only this race and punto, but the retry below uploads every queued
            // record.
            pendingDorsalesText.value?.let { pendientes ->
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = pendientes, color = MaterialTheme.colorScheme.error)
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        procesando.value = true
                        scope.launch {
                            try {
                                // quedan counts records of any race or punto that still failed.
                                val quedan = subirPendientes()
                                okMessage.value = quedan == 0
                                mensaje.value = if (quedan == 0) "Pendientes subidos." else "Quedan $quedan sin subir."
                            } catch (e: Exception) {
                                okMessage.value = false
                                mensaje.value = "Error: ${e.message ?: "desconocido"}"
                            } finally {
                                procesando.value = false
                            }
                        }
                    },
                    enabled = !procesando.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("⬆️ Reintentar subida") }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The dialog below offers the phone's records or the server panel as the listado's
            // source.
            OutlinedButton(
                onClick = { showListadoSourceDialog.value = true },
                enabled = !procesando.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text("🖨️ Imprimir listado del punto") }

            Spacer(modifier = Modifier.height(8.dp))

            // Only the punto's name is printed here, so the race id is discarded.
            OutlinedButton(
                onClick = {
                    val (_, punto) = validateBase(idCarrera, mensaje, okMessage, selectedPunto) ?: return@OutlinedButton
                    pedirPermisoBluetooth(context, requestBtPermission)
                    procesando.value = true
                    scope.launch { imprimirRallyPuesto(context, punto.nombre, okMessage, mensaje, procesando) }
                },
                enabled = !procesando.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text("🏷️ Imprimir puesto") }

            Spacer(modifier = Modifier.height(8.dp))

            // Needs no race or punto, so there is no validateBase call before it.
            OutlinedButton(
                onClick = {
                    pedirPermisoBluetooth(context, requestBtPermission)
                    procesando.value = true
                    scope.launch { imprimirEspacio(context, okMessage, mensaje, procesando) }
                },
                enabled = !procesando.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Imprimir espacio") }

            // okMessage picks the colour; any other message replaces this one the next time it is
            // set.
            if (mensaje.value != null) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = mensaje.value!!,
                    color = if (okMessage.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                )
            }

            Spacer(modifier = Modifier.height(32.dp))
        }

        // RallyPrintButton and RallyConfirmButton are invoked directly: passed as the function type
        // they implement, the compiled class lacks the interface's invoke (AbstractMethodError).
        if (showListadoSourceDialog.value) {
            // The confirm button prints the phone's records and the dismiss button prints the
            // server panel; the dismiss button closes the dialog before starting its print.
            AlertDialog(
                onDismissRequest = { showListadoSourceDialog.value = false },
                confirmButton = {
                    RallyPrintButton(
                        idCarrera, context, requestBtPermission, scope, showListadoSourceDialog,
                        mensaje, okMessage, selectedPunto, procesando
                    ).invoke()
                },
                dismissButton = {
                    TextButton(onClick = {
                        showListadoSourceDialog.value = false
                        imprimirListadoApi()
                    }) { Text("Imprimir ${RallyListadoSource.API.label}") }
                },
                title = { Text("Listado del punto") },
                text = {
                    Text(
                        "${RallyListadoSource.LOCAL.label}: registros guardados en el teléfono. " +
                            "${RallyListadoSource.API.label}: horas del panel del servidor."
                    )
                }
            )
        }

        if (showConfirm.value) {
            // Cancelling or dismissing clears pendingAction, so the warned registration never
            // runs; RallyConfirmButton receives both states to close the dialog and run it.
            AlertDialog(
                onDismissRequest = { showConfirm.value = false; pendingAction.value = null },
                confirmButton = { RallyConfirmButton(showConfirm, pendingAction).invoke() },
                dismissButton = {
                    TextButton(onClick = { showConfirm.value = false; pendingAction.value = null }) { Text("Cancelar") }
                },
                title = { Text("Confirmar registro") },
                text = { Text(confirmText) }
            )
        }
    }
}
