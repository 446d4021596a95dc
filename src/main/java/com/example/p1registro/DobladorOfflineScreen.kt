/*
 * A Compose screen that records bib numbers (dorsales) and their times for one named puesto while
 * offline. Each one is printed through PrinterManager and saved to RallyLocalStore only when the
 * print succeeds. In single mode the hour is taken when the print button is tapped. In list mode,
 * hours are captured first into pendingTimes, and each gets its dorsal and is printed later from
 * its own card. Three listado buttons reload the stored registros and print them; when
 * PrinterManager.canExportInsteadOfPrint allows, a failed print is saved as a text file through
 * PrintFileExporter instead. The mensaje/okMensaje pair drives the status line, and procesando
 * disables the controls while any coroutine runs.
 */
package com.example.p1registro

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

@Composable
fun DobladorOfflineScreen(
    navController: NavHostController,
) {
    // Every printer, store, export and permission call below receives this context.
    val context = LocalContext.current
    // Coroutines launched here belong to the composition and are cancelled when the screen leaves
    // it, so an in-flight print or export stops with it.
    val scope = rememberCoroutineScope()

    // The trimmed puesto is the nombrePuesto saved with each registro and the key the listado
    // buttons filter on.
    var puesto by remember { mutableStateOf("") }
    // Holds the dorsal typed in single mode only; list mode keeps its own text per card.
    var dorsal by remember { mutableStateOf("") }
    // A null value hides the status line at the bottom of the screen.
    var mensaje by remember { mutableStateOf<String?>(null) }
    // Chooses the status colour: primary when true, error when false.
    var okMensaje by remember { mutableStateOf(false) }
    // True from the tap until the launched coroutine's finally block runs. Every field and button
    // reads it, so only one print or export can be started at a time.
    var procesando by remember { mutableStateOf(false) }
    var modoLista by remember { mutableStateOf(false) }

    // Hours captured in list mode that still wait for a dorsal. Each entry's System.nanoTime id is
    // its compose key and the only way entries are removed.
    val pendingTimes = remember { mutableStateListOf<PendingOfflineTime>() }

    // Only a denial produces a message; a grant is silent, and the print that triggered the
    // request has already been launched by then.
    val requestBtPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            mensaje = "Permiso Bluetooth denegado. No se podrá imprimir."
            okMensaje = false
        }
    }

    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S). Older versions
    // report true so printing goes ahead.
    fun hasBluetoothPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    // Launches the system dialog and returns at once, so callers start printing without waiting
    // for the user's answer.
    fun pedirPermisoBluetoothSiHaceFalta() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermission()) {
            requestBtPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    // Called on every edit so a status from an earlier action does not linger next to new input.
    fun clearMessage() {
        mensaje = null
        okMensaje = false
    }

    // Accepts only whole numbers of 1 or more after trimming. For example, " 12 " gives 12, while
    // "0", "-3", "abc", "" or a number too large for Int give null and set the error message.
    fun validateDorsal(): Int? {
        val d = dorsal.trim().toIntOrNull()
        if (d != null && d >= 1) {
            return d
        }
        mensaje = "Dorsal inválido."
        okMensaje = false
        return null
    }

    // Applies the same rule as validateDorsal to a card's own text instead of the shared dorsal
    // state.
    fun validatePendingDorsal(text: String): Int? {
        val d = text.trim().toIntOrNull()
        if (d != null && d >= 1) {
            return d
        }
        mensaje = "Dorsal inválido."
        okMensaje = false
        return null
    }

    // Returns the trimmed name, so " Puesto 4 " is stored and filtered as "Puesto 4". A blank name
    // stops the caller and shows a prompt.
    fun validatePuesto(): String? {
        val p = puesto.trim()
        if (p.isBlank()) {
            mensaje = "Introduce el nombre del puesto."
            okMensaje = false
            return null
        }
        return p
    }

    // Shows the print result; if printing failed but export is possible, saves the listado to a file instead.
    suspend fun finishListadoPrint(
        puestoVal: String,
        registros: List<RallyPrintRegistro>,
        r: PrinterManager.PrintResult
    ) {
        // A successful print just shows the printer's own message.
        if (r.ok) {
            okMensaje = true
            mensaje = r.message
            return
        }
        // When the failure does not allow export, the printer's message is shown as an error and
        // nothing is saved.
        if (!PrinterManager.canExportInsteadOfPrint(r)) {
            okMensaje = false
            mensaje = r.message
            return
        }
        // Builds the same listado as text from the already sorted registros and saves it.
        // okMensaje is then true, so the status uses the primary colour even though printing
        // failed.
        val text = PrinterManager.buildRallyListadoPuestoText(puestoVal, registros)
        val uri = PrintFileExporter.savePuestoText(context, puestoVal, text)
        okMensaje = true
        mensaje = "No se pudo imprimir. Archivo creado: $uri"
    }

    // Prints the dorsal with its time and, if printing succeeds, stores it locally.
    fun imprimirDorsalHora(puestoText: String, d: Int, hora: String, onSuccess: () -> Unit = {}) {
        // The request is only started here; the launch below does not wait for its outcome.
        pedirPermisoBluetoothSiHaceFalta()
        // Set before launching, so all controls are disabled on the next recomposition and a
        // second tap cannot start another print.
        procesando = true
        scope.launch {
            try {
                // The hora passed in is printed and stored unchanged: the click time in single
                // mode, or the captured pending time in list mode.
                val r = PrinterManager.printRallyDoblado(context, d, hora)
                okMensaje = r.ok
                mensaje = r.message
                if (r.ok) {
                    // Storing only after r.ok means a failed print leaves no registro behind. The
                    // creation time in milliseconds later breaks ties between equal hours in the
                    // listado sorted by hora.
                    RallyLocalStore.add(
                        context,
                        RallyLocalRegistro(
                            null,
                            null,
                            puestoText,
                            d,
                            hora,
                            "DOBLADOR_OFFLINE",
                            System.currentTimeMillis()
                        )
                    )
                    // Clears the single-mode field after a success, even when the print came from
                    // a list-mode card.
                    dorsal = ""
                    // In list mode this removes the printed card; in single mode it is the empty
                    // default.
                    onSuccess()
                }
            } catch (e: Exception) {
                // A thrown exception is shown with its message, or "desconocido" when it has none;
                // nothing is stored.
                okMensaje = false
                mensaje = "Error: ${e.message ?: "desconocido"}"
            } finally {
                // Runs on success, failure and exception alike, so the controls always come back.
                procesando = false
            }
        }
    }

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

        // The 88 dp top padding keeps the content below the corner elements drawn above. Scrolling
        // is needed because list mode can add any number of cards.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 88.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "Doblador offline", style = MaterialTheme.typography.titleLarge)

            Spacer(modifier = Modifier.height(16.dp))

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(text = "Datos del puesto", style = MaterialTheme.typography.titleMedium)

                    OutlinedTextField(
                        value = puesto,
                        onValueChange = {
                            puesto = it
                            clearMessage()
                        },
                        label = { Text("Nombre del puesto (ej: Puesto 4)") },
                        singleLine = true,
                        enabled = !procesando,
                        modifier = Modifier.fillMaxWidth()
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Unchecking discards every pending hour that has not been printed;
                        // checking keeps the existing dorsal text for later.
                        Checkbox(
                            checked = modoLista,
                            onCheckedChange = {
                                modoLista = it
                                clearMessage()
                                if (!it) pendingTimes.clear()
                            },
                            enabled = !procesando
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = "Modo lista (varios doblados y luego “Copiar todo el listado”)")
                    }

                    // Only single mode shows this field; its text survives toggling because dorsal
                    // is not cleared here.
                    if (!modoLista) {
                        OutlinedTextField(
                            value = dorsal,
                            onValueChange = { dorsal = it; clearMessage() },
                            label = { Text("Dorsal") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            enabled = !procesando,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            if (modoLista) {
                // Requires a puesto first, then stamps the current hour at the tap. A doblado
                // added at 10:15 but printed at 10:20 is therefore printed and stored as 10:15.
                Button(
                    onClick = {
                        if (validatePuesto() == null) return@Button
                        pendingTimes.add(
                            PendingOfflineTime(
                                id = System.nanoTime(),
                                hora = currentHourString()
                            )
                        )
                        clearMessage()
                    },
                    enabled = !procesando,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("➕ Añadir doblado") }

                // Only shown in list mode when no hours are pending.
                if (pendingTimes.isEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Sin horas pendientes.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    Spacer(modifier = Modifier.height(12.dp))
                    // Keying by id gives each card its own state slot, so removing one card does
                    // not shift the typed dorsales onto its neighbours.
                    for (pt in pendingTimes) key(pt.id) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            // Keyed by pt.id (key above) so typed text stays with its own
                            // pending hour when cards shift position.
                            var dorsalTxt by remember(pt.id) { mutableStateOf("") }
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Text("Hora: ${pt.hora}", style = MaterialTheme.typography.bodyMedium)
                                    Spacer(modifier = Modifier.weight(1f))
                                    // Drops the hour without printing or storing anything.
                                    OutlinedButton(
                                        onClick = { pendingTimes.removeAll { it.id == pt.id } },
                                        enabled = !procesando
                                    ) { Text("Quitar") }
                                }

                                OutlinedTextField(
                                    value = dorsalTxt,
                                    onValueChange = { dorsalTxt = it; clearMessage() },
                                    label = { Text("Dorsal") },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    enabled = !procesando,
                                    modifier = Modifier.fillMaxWidth()
                                )

                                // Both the puesto and this card's dorsal must pass validation. The
                                // card is removed only through onSuccess, so a failed print keeps
                                // it and its hour for another try.
                                Button(
                                    onClick = {
                                        val p = validatePuesto() ?: return@Button
                                        val d = validatePendingDorsal(dorsalTxt) ?: return@Button
                                        imprimirDorsalHora(p, d, pt.hora) {
                                            pendingTimes.removeAll { it.id == pt.id }
                                        }
                                    },
                                    enabled = !procesando,
                                    modifier = Modifier.fillMaxWidth()
                                ) { Text("Imprimir y guardar dorsal") }
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            } else {
                // Single mode reads the hour at click time, right before printing.
                Button(
                    onClick = {
                        val p = validatePuesto() ?: return@Button
                        val d = validateDorsal() ?: return@Button
                        imprimirDorsalHora(p, d, currentHourString())
                    },
                    enabled = !procesando,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Only this button shows a spinner while procesando; the others are just
                    // disabled.
                    if (procesando) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Imprimir dorsal y hora")
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Prints every stored registro of this puesto in hour order. The name match ignores
            // case, so "puesto 4" also picks records saved as "Puesto 4".
            OutlinedButton(
                onClick = {
                    val puestoVal = validatePuesto() ?: return@OutlinedButton

                    pedirPermisoBluetoothSiHaceFalta()

                    procesando = true
                    scope.launch {
                        try {
                            // Reads the whole store on each tap, so records saved moments earlier
                            // are included.
                            val data = RallyLocalStore.load(context)
                            // Sorts by hora and then createdAt, so two records with the same hour
                            // appear in the order they were saved.
                            val registros = data.registros.filter {
                                it.nombrePuesto.equals(puestoVal, ignoreCase = true)
                            }.sortedWith(compareBy({ it.hora }, { it.createdAt }))
                                .map { RallyPrintRegistro(it.dorsal, it.hora) }

                            val r = PrinterManager.printRallyListadoPuesto(
                                context = context,
                                puesto = puestoVal,
                                registros = registros
                            )

                            // Shows success, shows the failure, or exports the same sorted list as
                            // a file, depending on the print result.
                            finishListadoPrint(puestoVal, registros, r)
                        } catch (e: Exception) {
                            okMensaje = false
                            mensaje = "Error: ${e.message ?: "desconocido"}"
                        } finally {
                            procesando = false
                        }
                    }
                },
                enabled = !procesando,
                modifier = Modifier.fillMaxWidth()
            ) { Text("🖨️ Imprimir listado de este puesto") }

            Spacer(modifier = Modifier.height(8.dp))

            // Same flow as the button above, but ordered by dorsal and then hora.
            OutlinedButton(
                onClick = {
                    val puestoVal = validatePuesto() ?: return@OutlinedButton

                    pedirPermisoBluetoothSiHaceFalta()

                    procesando = true
                    scope.launch {
                        try {
                            val data = RallyLocalStore.load(context)
                            // For example, (7, 10:05), (3, 10:20) and (7, 09:50) print as 3 10:20,
                            // 7 09:50, 7 10:05.
                            val registros = data.registros.filter {
                                it.nombrePuesto.equals(puestoVal, ignoreCase = true)
                            }.sortedWith(compareBy({ it.dorsal }, { it.hora }))
                                .map { RallyPrintRegistro(it.dorsal, it.hora) }

                            val r = PrinterManager.printRallyListadoPuesto(
                                context = context,
                                puesto = puestoVal,
                                registros = registros
                            )

                            finishListadoPrint(puestoVal, registros, r)
                        } catch (e: Exception) {
                            okMensaje = false
                            mensaje = "Error: ${e.message ?: "desconocido"}"
                        } finally {
                            procesando = false
                        }
                    }
                },
                enabled = !procesando,
                modifier = Modifier.fillMaxWidth()
            ) { Text("🔢 Imprimir listado de este puesto por dorsal") }

            Spacer(modifier = Modifier.height(8.dp))

            // Needs no puesto and prints every stored registro through printRallyCompleteList.
            OutlinedButton(
                onClick = {
                    pedirPermisoBluetoothSiHaceFalta()

                    procesando = true
                    scope.launch {
                        try {
                            val r = PrinterManager.printRallyCompleteList(context)
                            // Set from the print result first; the export branch below overwrites
                            // it with true.
                            okMensaje = r.ok
                            if (!okMensaje && PrinterManager.canExportInsteadOfPrint(r)) {
                                // The store is loaded only on this fallback path. All registros
                                // are passed on here with no filter or sorting of their own.
                                val data = RallyLocalStore.load(context)
                                val text = PrinterManager.buildRallyCompleteListText(data.registros)
                                val uri = PrintFileExporter.saveTodoText(context, text)
                                okMensaje = true
                                mensaje = "No se pudo imprimir. Archivo creado: $uri"
                            } else {
                                // Covers a successful print and a failure that cannot be exported;
                                // both show the printer's message.
                                mensaje = r.message
                            }
                        } catch (e: Exception) {
                            okMensaje = false
                            mensaje = "Error: ${e.message ?: "desconocido"}"
                        } finally {
                            procesando = false
                        }
                    }
                },
                enabled = !procesando,
                modifier = Modifier.fillMaxWidth()
            ) { Text("📄 Imprimir TODO el listado") }

            // Shows whichever action last wrote mensaje, coloured by okMensaje; mensaje!! is only
            // read inside this null check.
            if (mensaje != null) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = mensaje!!,
                    color = if (okMensaje) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                )
            }

            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
