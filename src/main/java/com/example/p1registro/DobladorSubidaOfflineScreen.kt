/*
 * Builds a Compose screen where the operator picks a post (SALIDA or LLEGADA), types a bib number
 * and a nine-digit time, and starts Bluetooth prints. Remembered state holds the form fields, a
 * result message with its ok flag, and a busy flag. The validation helpers read the fields and
 * write an error message, returning null so a click handler can stop early. Each print handler
 * checks what it needs, asks for the Bluetooth permission where required, sets the busy flag and
 * runs the print in a coroutine. When a print succeeds, the typed data or the data returned by the
 * printer is appended to SubidaOfflineStore.
 */
package com.example.p1registro

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

@Composable
fun DobladorSubidaOfflineScreen(navController: NavHostController) {
    // The context is captured once and used both for the permission check and for every print and
    // store call.
    val context = LocalContext.current
    // The scope belongs to this composition, so coroutines started from the buttons are cancelled
    // when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // These are the only non-empty values puesto can take, because only the dropdown items assign
    // it.
    val opciones = remember { listOf("SALIDA", "LLEGADA") }
    var expanded by remember { mutableStateOf(false) }
    // An empty string means no post has been chosen yet, and validatePuesto treats a blank value
    // as missing.
    var puesto by remember { mutableStateOf("") }
    var dorsal by remember { mutableStateOf("") }
    // This holds the raw text as typed, because the field does not filter characters; validateHora
    // does all of the checking.
    var horaDigits by remember { mutableStateOf("") }
    // A null message hides the message row; okMessage chooses between the primary and error
    // colours.
    // The listado and blank-feed helpers take the state objects themselves.
    val mensajeState = remember { mutableStateOf<String?>(null) }
    // The delegate reads and writes the same state object that the listado and blank-feed helpers
    // receive, so writes from either side show up in the message row.
    var mensaje by mensajeState
    val okMessageState = remember { mutableStateOf(false) }
    var okMessage by okMessageState
    val procesandoState = remember { mutableStateOf(false) }
    var procesando by procesandoState

    // The launcher has to be registered during composition rather than inside a click handler. Its
    // callback only reports a denial, so a grant leaves the current message unchanged.
    val requestBtPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            mensaje = "Permiso Bluetooth denegado. No se podrá imprimir."
            okMessage = false
        }
    }

    // The runtime BLUETOOTH_CONNECT permission exists only from API 31 (Build.VERSION_CODES.S). On
    // older versions the check reports true without asking.
    fun hasBluetoothPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    // launch only opens the system dialog and returns at once. The click handlers then go straight
    // on to printing without waiting for the user's answer.
    fun pedirPermisoBluetoothSiHaceFalta() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermission()) {
            requestBtPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    // This runs on every edit and every dropdown pick, so an old result disappears as soon as the
    // form changes.
    fun clearMessage() {
        mensaje = null
        okMessage = false
    }

    // On null the error message has already been set, so callers only need to return from the
    // click.
    fun validatePuesto(): String? {
        if (puesto.isBlank()) {
            mensaje = "Selecciona SALIDA o LLEGADA."
            okMessage = false
            return null
        }
        return puesto
    }

    fun validateDorsal(): Int? {
        // The value is trimmed before parsing, so " 12 " gives 12. "0", "-3", "abc", an empty
        // field or a number too large for Int all give null and show the error.
        val d = dorsal.trim().toIntOrNull()
        if (d == null || d < 1) {
            mensaje = "Dorsal inválido."
            okMessage = false
            return null
        }
        return d
    }

    // Nine digits map to hh, mm, ss and mmm (2 + 2 + 2 + 3); any other character is refused.
    fun validateHora(): String? {
        // For example, "081530250" passes and is handed to digitsToHourString. "08:15:30.250"
        // fails the digit test even though it is correctly formatted, and eight digits fail the
        // length test.
        if (horaDigits.length != 9 || !horaDigits.all { it.isDigit() }) {
            mensaje = "Introduce la hora completa: hh:mm:ss.mmm."
            okMessage = false
            return null
        }
        return digitsToHourString(horaDigits)
    }

    // The Box lets the back button, the clock and the form overlap. The form's 88dp top padding
    // places it below the back button and the clock, which sits at 48dp.
    Box(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        BotonVolver(navController = navController)

        ClockTopRight(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 48.dp, end = 4.dp)
        )

        // Vertical scrolling keeps the card, all six buttons and the message reachable on short
        // screens.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 88.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Doblador offline Subida",
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(Modifier.height(16.dp))

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // The Box anchors the DropdownMenu to the button, so the menu opens where the
                    // button is.
                    Box {
                        OutlinedButton(
                            onClick = { expanded = true },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The button shows the "Puesto" placeholder until a post is chosen,
                            // and the chosen value afterwards.
                            Text(if (puesto.isBlank()) "Puesto" else puesto)
                        }
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false }
                        ) {
                            // Picking an option stores it, closes the menu and clears any old
                            // message.
                            opciones.forEach { opcion ->
                                DropdownMenuItem(
                                    text = { Text(opcion) },
                                    onClick = {
                                        puesto = opcion
                                        expanded = false
                                        clearMessage()
                                    }
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // The text is kept exactly as typed, and any content is accepted here;
                    // validateDorsal decides whether it is usable.
                    OutlinedTextField(
                        value = dorsal,
                        onValueChange = {
                            dorsal = it
                            clearMessage()
                        },
                        label = { Text("Dorsal") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )

                    Spacer(Modifier.height(12.dp))

                    OutlinedTextField(
                        value = horaDigits,
                        onValueChange = {
                            horaDigits = it
                            clearMessage()
                        },
                        label = { Text("Hora") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // All six print buttons share the procesando flag, so while one print is running
            // every button is disabled and only one job runs at a time.
            Button(
                onClick = {
                    val p = validatePuesto() ?: return@Button
                    val d = validateDorsal() ?: return@Button
                    val hora = validateHora() ?: return@Button
                    pedirPermisoBluetoothSiHaceFalta()
                    procesando = true
                    scope.launch {
                        // Validation runs before procesando is set, so a failed check leaves the
                        // buttons enabled. Because the order is post, bib, then time, only the
                        // first failing field's message is shown.
                        try {
                            // The manual print uses the typed bib and the formatted time, and the
                            // result's ok flag and message go straight into the message row.
                            val res = PrinterManager.printRegistro(context, d, hora)
                            okMessage = res.ok
                            mensaje = res.message
                            // A record is saved only after a successful print. It holds the post,
                            // the bib, the formatted time and the wall-clock millis at the moment
                            // of saving.
                            if (res.ok) {
                                SubidaOfflineStore.add(
                                    context,
                                    SubidaOfflineRegistro(
                                        p,
                                        d,
                                        hora,
                                        System.currentTimeMillis()
                                    )
                                )
                                // The fields are cleared only on success, so a failed print keeps
                                // the input for a retry. The selected post stays in place.
                                dorsal = ""
                                horaDigits = ""
                            }
                        } catch (e: Exception) {
                            // Any exception from the print or the store becomes an error message,
                            // and an exception without a message is shown as "desconocido".
                            okMessage = false
                            mensaje = "Error: ${e.message ?: "desconocido"}"
                        } finally {
                            // finally re-enables every button whether the print succeeded,
                            // returned not-ok or threw.
                            procesando = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando
            ) {
                // Only this button shows the spinner, although all buttons are disabled while
                // procesando is true.
                if (procesando) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Imprimir dorsal y hora")
                }
            }

            Spacer(Modifier.height(8.dp))

            OutlinedButton(
                onClick = {
                    val p = validatePuesto() ?: return@OutlinedButton
                    pedirPermisoBluetoothSiHaceFalta()
                    procesando = true
                    scope.launch {
                        try {
                            // Here the bib and time come from the result (dorsalNumero, horaTexto)
                            // rather than from the form, so only the post is validated and the
                            // typed fields are neither read nor cleared.
                            val res = PrinterManager.printSalidaAutoDorsalYHora(context)
                            okMessage = res.ok
                            mensaje = res.message
                            if (res.ok) {
                                SubidaOfflineStore.add(
                                    context,
                                    SubidaOfflineRegistro(
                                        p,
                                        res.dorsalNumero,
                                        res.horaTexto,
                                        System.currentTimeMillis()
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            okMessage = false
                            mensaje = "Error: ${e.message ?: "desconocido"}"
                        } finally {
                            procesando = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando
            ) {
                Text("Salida")
            }

            Spacer(Modifier.height(8.dp))

            OutlinedButton(
                onClick = {
                    val p = validatePuesto() ?: return@OutlinedButton
                    pedirPermisoBluetoothSiHaceFalta()
                    procesando = true
                    scope.launch {
                        try {
                            // This mirrors Salida, calling the llegada print instead. The record
                            // is saved under whichever post is selected.
                            val res = PrinterManager.printLlegadaAutoDorsalYHora(context)
                            okMessage = res.ok
                            mensaje = res.message
                            if (res.ok) {
                                SubidaOfflineStore.add(
                                    context,
                                    SubidaOfflineRegistro(
                                        p,
                                        res.dorsalNumero,
                                        res.horaTexto,
                                        System.currentTimeMillis()
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            okMessage = false
                            mensaje = "Error: ${e.message ?: "desconocido"}"
                        } finally {
                            procesando = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando
            ) {
                Text("Llegada")
            }

            Spacer(Modifier.height(8.dp))

            OutlinedButton(
                onClick = {
                    pedirPermisoBluetoothSiHaceFalta()
                    procesando = true
                    scope.launch {
                        try {
                            // Nothing is validated or stored on this path. Only the message row
                            // reports the outcome.
                            val res = PrinterManager.printAutoDorsalYHora(context)
                            okMessage = res.ok
                            mensaje = res.message
                        } catch (e: Exception) {
                            okMessage = false
                            mensaje = "Error: ${e.message ?: "desconocido"}"
                        } finally {
                            procesando = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando
            ) {
                Text("Sin hora")
            }

            Spacer(Modifier.height(8.dp))

            // imprimirListadoPuesto and imprimirEspacio report through the state objects and
            // clear procesando themselves.
            OutlinedButton(
                onClick = {
                    val p = validatePuesto() ?: return@OutlinedButton
                    pedirPermisoBluetoothSiHaceFalta()
                    procesando = true
                    scope.launch {
                        // The state objects, not their values, are passed so the helper can update
                        // them after it resumes. This lambda therefore does not reset procesando
                        // itself.
                        imprimirListadoPuesto(context, p, okMessageState, mensajeState, procesandoState)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando
            ) {
                Text("Imprimir listado de este puesto")
            }

            Spacer(Modifier.height(8.dp))

            OutlinedButton(
                onClick = {
                    pedirPermisoBluetoothSiHaceFalta()
                    procesando = true
                    scope.launch {
                        // This works like the listado button, but no post is required, so nothing
                        // is validated before printing.
                        imprimirEspacio(context, okMessageState, mensajeState, procesandoState)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !procesando
            ) {
                Text("Imprimir espacio")
            }

            // The row exists only while mensaje is non-null. The !! below relies on this check
            // made in the same composition pass.
            if (mensaje != null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = mensaje!!,
                    color = if (okMessage)
                        MaterialTheme.colorScheme.primary
                    else
                        MaterialTheme.colorScheme.error
                )
            }

            // The bottom spacer leaves room under the message when the column is scrolled to its
            // end.
            Spacer(Modifier.height(32.dp))
        }
    }
}
