/*
 * Runs the registration screen for one puesto of a subida. It loads the race's phases, then prints
 * each dorsal with an hour, keeps it in SubidaLocalStore and, at SALIDA, uploads the queued
 * records. Remembered state holds the selected phase, the typed dorsal, hours taken before their
 * dorsal, the dorsales still unsent and the last results. mensaje and okMessage carry one status
 * line, and procesando disables the buttons while a job runs. Printing, sending, abandoning and
 * reading results each require a phase.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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

/**
 * A subida at one puesto: each printed dorsal and hour is kept in SubidaLocalStore; at SALIDA it
 * is also queued and sent to the server, and what fails stays queued until it is sent again.
 */
@Composable
fun Pag3(navController: NavHostController, idCarrera: String, puesto: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Case-insensitive, so "salida" also enables queueing and uploading.
    val esSalida = puesto.equals("SALIDA", ignoreCase = true)

    // Stays empty until getFases succeeds, and the phase menu is empty meanwhile.
    var fases by remember { mutableStateOf<List<FaseDto>>(emptyList()) }
    // Null until the user picks a phase. validateFase turns that null into the "Selecciona una
    // fase." message.
    var fase by remember { mutableStateOf<FaseDto?>(null) }
    var expandedFase by remember { mutableStateOf(false) }
    var dorsal by remember { mutableStateOf("") }
    // Dorsales stored locally but not yet synced for this phase and puesto. The list is reloaded
    // on each phase change and after each send.
    var pendientes by remember { mutableStateOf<List<Int>>(emptyList()) }
    // Null hides the results block, while an empty list shows "Sin resultados.".
    var resultados by remember { mutableStateOf<List<ResultadoDto>?>(null) }
    // Arrival hours taken first; each card leaves the list once its dorsal is printed and kept.
    val pendingTimes = remember { mutableStateListOf<PendingSubidaTime>() }
    // Held as state objects because imprimirEspacio takes them as MutableState.
    val mensaje = remember { mutableStateOf<String?>(null) }
    // Picks the color of the status line: primary when true, error when false.
    val okMessage = remember { mutableStateOf(false) }
    // True while a job runs. Every button except Quitar and the pending-dorsal fields checks it.
    val procesando = remember { mutableStateOf(false) }

    val requestBtPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            // Only a denial writes a message; a grant leaves the current status line as it is.
            mensaje.value = "Permiso Bluetooth denegado. No se podrá imprimir."
            okMessage.value = false
        }
    }

    // Called on each edit, phase pick and added hour, so a stale status line disappears as soon as
    // the user acts.
    fun clearMessage() {
        mensaje.value = null
        okMessage.value = false
    }

    fun validateFase(): FaseDto? {
        if (fase == null) {
            mensaje.value = "Selecciona una fase."
            okMessage.value = false
        }
        // Returns the same null that caused the message, so callers can write validateFase() ?:
        // return.
        return fase
    }

    fun validateDorsal(text: String): Int? {
        // Fields are filtered to digits, so only an empty text, "0" or a number too large for Int
        // yields null. For example, "0042" becomes 42.
        val d = text.trim().toIntOrNull()
        if (d == null || d < 1) {
            mensaje.value = "Dorsal inválido."
            okMessage.value = false
            return null
        }
        return d
    }

    // The race id only reaches the other calls once the phases loaded with it.
    LaunchedEffect(idCarrera) {
        try {
            // A non-numeric idCarrera makes toInt throw NumberFormatException, which is caught
            // here like a network error. fases then stays empty and no phase can be chosen.
            fases = ApiClient.api.getFases(idCarrera.toInt())
        } catch (e: Exception) {
            okMessage.value = false
            mensaje.value = "No se pudieron cargar las fases: ${e.message ?: "desconocido"}"
        }
    }

    LaunchedEffect(fase) {
        // The effect also runs on first composition with fase null and simply returns.
        val f = fase ?: return@LaunchedEffect
        pendientes = SubidaLocalStore.findPendingDorsales(context, idCarrera.toInt(), f.codigoFase, puesto)
        // Results of the previous phase are cleared so they are not shown under the new one.
        resultados = null
    }

    // Sends every queued record of the phase at this puesto; returns how many stay queued.
    suspend fun enviarPendientes(f: FaseDto): Int {
        val id = idCarrera.toInt()
        var fallidos = 0
        // Each record is tried independently, and a failure does not stop the loop. For example,
        // with three queued records and the second rejected, the first and third are marked synced
        // and 1 is returned.
        for (r in SubidaLocalStore.findPendingSync(context, id, f.codigoFase, puesto)) {
            try {
                ApiClient.api.registrarSalida(id, f.codigoFase, SalidaBody(r.dorsal, r.hora))
                // Runs only after the server accepted the record, so a failed post leaves the
                // record queued for the next send.
                SubidaLocalStore.markSynced(context, r)
            } catch (e: Exception) {
                fallidos++
            }
        }
        // Reloaded from the store rather than adjusted in memory, so the list matches what is
        // still queued.
        pendientes = SubidaLocalStore.findPendingDorsales(context, id, f.codigoFase, puesto)
        return fallidos
    }

    // Runs one job with the buttons disabled; a failure shows "Error: …".
    fun ejecutar(job: suspend () -> Unit) {
        // Set before launching, so the buttons are disabled from the next recomposition until the
        // finally block clears it, even after a failure.
        procesando.value = true
        scope.launch {
            try {
                job()
            } catch (e: Exception) {
                okMessage.value = false
                mensaje.value = "Error: ${e.message ?: "desconocido"}"
            } finally {
                procesando.value = false
            }
        }
    }

    // Prints the dorsal with the hour and keeps it only when printed; at SALIDA it is queued and
    // the queue is sent.
    fun registrar(f: FaseDto, d: Int, hora: String, onSuccess: () -> Unit) {
        // The permission answer comes later through requestBtPermission's callback, so the print
        // below does not wait for it.
        pedirPermisoBluetooth(context, requestBtPermission)
        ejecutar {
            val res = PrinterManager.printRegistro(context, d, hora)
            okMessage.value = res.ok
            mensaje.value = res.message
            // A failed print stores nothing and does not call onSuccess, so the dorsal field or
            // pending card stays as it was for a retry.
            if (res.ok) {
                // syncRequested is true only at SALIDA, so at other puestos records are kept
                // locally and never queued.
                SubidaLocalStore.add(
                    context,
                    SubidaLocalRegistro(
                        idCarrera.toInt(),
                        f.codigoFase,
                        f.nombreFase,
                        puesto,
                        d,
                        hora,
                        System.currentTimeMillis(),
                        syncRequested = esSalida
                    )
                )
                // Runs before any upload, so the field or card is cleared even if the send then
                // fails; the record waits in the queue.
                onSuccess()
                if (esSalida) {
                    // Sends the whole queue for the phase, not just this record. With two failures
                    // the line reads "<print message>. Sin enviar: 2 pendiente(s)." in the error
                    // color, although the print succeeded.
                    val fallidos = enviarPendientes(f)
                    okMessage.value = fallidos == 0
                    mensaje.value = if (fallidos == 0) "${res.message}. Enviado."
                    else "${res.message}. Sin enviar: $fallidos pendiente(s)."
                }
            }
        }
    }

    // Runs one printer job that needs a phase and shows its result.
    fun imprimirConFase(job: suspend (FaseDto) -> PrinterManager.PrintResult) {
        // The phase is checked before the permission request, so a missing phase triggers neither
        // the request nor a job.
        val f = validateFase() ?: return
        pedirPermisoBluetooth(context, requestBtPermission)
        ejecutar {
            val res = job(f)
            okMessage.value = res.ok
            mensaje.value = res.message
        }
    }

    Box(modifier = Modifier.fillMaxSize().padding(24.dp)) {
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
            Text(text = "Puesto $puesto", style = MaterialTheme.typography.titleLarge)

            Spacer(Modifier.height(16.dp))

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Box {
                        OutlinedButton(
                            onClick = { expandedFase = true },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Shows the chosen phase's name, or "Fase" while none is chosen.
                            Text(fase?.nombreFase ?: "Fase")
                        }
                        DropdownMenu(
                            expanded = expandedFase,
                            onDismissRequest = { expandedFase = false }
                        ) {
                            // Selecting a phase changes fase, which reruns LaunchedEffect(fase)
                            // and reloads the pending dorsales.
                            fases.forEach { f ->
                                DropdownMenuItem(
                                    text = { Text(f.nombreFase) },
                                    onClick = {
                                        fase = f
                                        expandedFase = false
                                        clearMessage()
                                    }
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // Only digits are kept, so pasted spaces or signs never reach validateDorsal.
                    OutlinedTextField(
                        value = dorsal,
                        onValueChange = { input ->
                            dorsal = input.filter { it.isDigit() }
                            clearMessage()
                        },
                        label = { Text("Dorsal") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // The hour is taken with currentHourString at the moment of the click, after both
            // checks pass.
            Button(
                onClick = {
                    val f = validateFase() ?: return@Button
                    val d = validateDorsal(dorsal) ?: return@Button
                    registrar(f, d, currentHourString()) { dorsal = "" }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando.value
            ) {
                // Shows a spinner instead of the label while any job runs.
                if (procesando.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text("Registrar dorsal")
                }
            }

            // Appears only when the store holds unsent dorsales for the chosen phase and puesto,
            // which can only happen at SALIDA.
            if (pendientes.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("Pendientes de enviar: ${pendientes.joinToString(", ")}")
                // Resends the queue without printing anything, and still needs a phase to know
                // which queue to send.
                OutlinedButton(
                    onClick = {
                        val f = validateFase() ?: return@OutlinedButton
                        ejecutar {
                            val fallidos = enviarPendientes(f)
                            okMessage.value = fallidos == 0
                            mensaje.value = if (fallidos == 0) "Pendientes enviados."
                            else "Sin enviar: $fallidos pendiente(s)."
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !procesando.value
                ) { Text("Reenviar pendientes") }
            }

            Spacer(Modifier.height(8.dp))

            // Captures the hour at the tap, so a dorsal can be filled in later with that hour.
            // System.nanoTime gives the card its id. No phase is needed for this.
            OutlinedButton(
                onClick = {
                    pendingTimes.add(PendingSubidaTime(id = System.nanoTime(), hora = currentHourString()))
                    clearMessage()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando.value
            ) { Text("➕ Añadir hora") }

            // Cards are read from the snapshot list, so adding, editing or removing an entry
            // recomposes this loop.
            for (pt in pendingTimes) {
                Spacer(Modifier.height(8.dp))
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("Hora: ${pt.hora}", style = MaterialTheme.typography.bodyMedium)
                            Spacer(modifier = Modifier.weight(1f))
                            // Drops the hour without printing or storing it.
                            OutlinedButton(
                                onClick = { pendingTimes.removeAll { it.id == pt.id } },
                                enabled = !procesando.value
                            ) { Text("Quitar") }
                        }
                        // Each keystroke replaces the entry matched by id with a copy holding the
                        // filtered dorsal. Because the list change recomposes the card, pt is
                        // always the latest entry when copied.
                        OutlinedTextField(
                            value = pt.dorsal,
                            onValueChange = { input ->
                                val index = pendingTimes.indexOfFirst { it.id == pt.id }
                                if (index >= 0) pendingTimes[index] = pt.copy(dorsal = input.filter { it.isDigit() })
                                clearMessage()
                            },
                            label = { Text("Dorsal") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Registers with the card's own hour instead of the current one, and the
                        // card is removed only through onSuccess, that is, after a successful
                        // print.
                        Button(
                            onClick = {
                                val f = validateFase() ?: return@Button
                                val d = validateDorsal(pt.dorsal) ?: return@Button
                                registrar(f, d, pt.hora) { pendingTimes.removeAll { it.id == pt.id } }
                            },
                            enabled = !procesando.value,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Registrar con esta hora") }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // Uses the dorsal typed in the main field, not one from a pending card. The change is
            // sent straight to the server: nothing is printed or stored locally, and the field is
            // not cleared.
            OutlinedButton(
                onClick = {
                    val f = validateFase() ?: return@OutlinedButton
                    val d = validateDorsal(dorsal) ?: return@OutlinedButton
                    ejecutar {
                        val r = ApiClient.api.cambiarEstado(idCarrera.toInt(), f.codigoFase, EstadoBody(d, "ABANDONO"))
                        okMessage.value = true
                        // Any response counts as success, and the server's estado is shown, or
                        // "sin estado" when it is null.
                        mensaje.value = "Dorsal ${r.dorsal}: ${r.estado ?: "sin estado"}"
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando.value
            ) { Text("Abandono") }

            Spacer(Modifier.height(8.dp))

            // Prints the records that SubidaLocalStore holds for this race, phase and puesto, not
            // the server's list.
            OutlinedButton(
                onClick = {
                    imprimirConFase { f ->
                        val registros = SubidaLocalStore.findByFasePuesto(context, idCarrera.toInt(), f.codigoFase, puesto)
                        PrinterManager.printSubidaListadoFase(
                            context,
                            f.nombreFase,
                            registros.map { SubidaPrintRegistro(it.dorsal, it.hora) }
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando.value
            ) { Text("🖨️ Imprimir listado de la fase") }

            Spacer(Modifier.height(8.dp))

            // Prints the phase name through the same phase check and permission request as the
            // listing.
            OutlinedButton(
                onClick = { imprimirConFase { f -> PrinterManager.printTitulo(context, f.nombreFase) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando.value
            ) { Text("Imprimir título") }

            Spacer(Modifier.height(8.dp))

            // Needs no phase and does not use ejecutar. Nothing in this handler resets procesando;
            // it is passed to imprimirEspacio together with the message states.
            OutlinedButton(
                onClick = {
                    pedirPermisoBluetooth(context, requestBtPermission)
                    procesando.value = true
                    scope.launch { imprimirEspacio(context, okMessage, mensaje, procesando) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando.value
            ) { Text("Imprimir espacio") }

            Spacer(Modifier.height(8.dp))

            // On success the results replace the previous list and clearMessage hides any earlier
            // status line. On failure the old results stay in place and ejecutar shows the error.
            OutlinedButton(
                onClick = {
                    val f = validateFase() ?: return@OutlinedButton
                    ejecutar {
                        resultados = ApiClient.api.getResultados(idCarrera.toInt(), f.codigoFase).resultados
                        clearMessage()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando.value
            ) { Text("Ver resultados") }

            // The !! relies on this check; mensaje is a state object read twice in the same
            // composition.
            if (mensaje.value != null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = mensaje.value!!,
                    color = if (okMessage.value)
                        MaterialTheme.colorScheme.primary
                    else
                        MaterialTheme.colorScheme.error
                )
            }

            // The block stays hidden until the first successful "Ver resultados" or after a phase
            // change.
            resultados?.let { lista ->
                Spacer(Modifier.height(16.dp))
                if (lista.isEmpty()) Text("Sin resultados.")
                // For example, 125430 ms gives 125430/60000 = 2, 125430/1000 % 60 = 5 and 125430 %
                // 1000 = 430, shown as "02:05,430". Times of 100 minutes or more print three
                // minute digits.
                lista.forEach { r ->
                    // tiempo_final_ms is shown as mm:ss,SSS when the server has one.
                    val tiempo = r.tiempoFinalMs?.let { "%02d:%02d,%03d".format(it / 60000, it / 1000 % 60, it % 1000) } ?: ""
                    // A missing position prints "-", and a missing pilot or estado leaves an empty
                    // gap.
                    Text("${r.puesto ?: "-"}. ${r.dorsal} ${r.piloto ?: ""} ${r.estado ?: ""} $tiempo")
                }
            }

            // Extra space at the end of the scrolling column.
            Spacer(Modifier.height(32.dp))
        }
    }
}
