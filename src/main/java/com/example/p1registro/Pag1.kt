/*
 * Start screen for looking up a race by code. Pressing search trims the entered code, fetches the
 * race through ApiClient.api in a coroutine, and navigates to the rally route or the pag2 route
 * depending on the race's type. HTTP, network and other failures become messages in a shared alert
 * dialog. A single loading flag disables the text field and every button while a lookup runs. Two
 * other buttons open a dialog that chooses between two offline routes, or go straight to settings.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

@Composable
fun Pag1(navController: NavHostController) {
    // Holds the raw text as typed; trimming happens only when search is pressed.
    var raceCode by remember { mutableStateOf("") }
    var showDialog by remember { mutableStateOf(false) }
    var showDobladorDialog by remember { mutableStateOf(false) }
    // Shared by the empty-code check and every error branch, so whichever sets it last is what the
    // dialog shows.
    var dialogText by remember { mutableStateOf("") }
    // Gates the text field and all three buttons, so a second lookup or navigation cannot start
    // while one is in flight.
    var loading by remember { mutableStateOf(false) }

    // Scope is tied to this composable, so a running lookup is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        ClockTopRight(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 48.dp, end = 4.dp)
        )

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("P1 Registro", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            Text("Busca una carrera o entra al modo offline", style = MaterialTheme.typography.bodyMedium)

            Spacer(Modifier.height(24.dp))

            Card(Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Carrera", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(12.dp))

                    OutlinedTextField(
                        value = raceCode,
                        onValueChange = { raceCode = it },
                        placeholder = { Text("Código de carrera") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading,
                        singleLine = true
                    )

                    Spacer(Modifier.height(16.dp))

                    Button(
                        onClick = {
                            val code = raceCode.trim()
                            if (code.isEmpty()) {
                                // A blank entry such as "   " trims to empty and shows this
                                // message without any network call.
                                dialogText = "Introduce un código."
                                showDialog = true
                                // Leaves the click lambda before loading is set, so the controls
                                // stay enabled.
                                return@Button
                            }

                            loading = true
                            scope.launch {
                                try {
                                    val carrera = ApiClient.api.getCarreraByCode(code)
                                    // The numeric id is passed to the route builders as a string.
                                    val carreraIdStr = carrera.idCarrera.toString()

                                    // Rally races have their own screen
                                    if (carrera.tipoCarrera.equals("rally", ignoreCase = true)) {
                                        navController.navigate(Routes.rally(carreraIdStr))
                                    } else {
                                        navController.navigate(Routes.pag2(carreraIdStr))
                                    }
                                } catch (e: HttpException) {
                                    // If no response is attached, the code falls back to -1, which
                                    // yields "Error HTTP -1." through the else branch.
                                    val httpCode = e.response()?.code() ?: -1
                                    dialogText = when (httpCode) {
                                        401 -> "No autorizado."
                                        404 -> "Carrera no encontrada."
                                        else -> "Error HTTP $httpCode."
                                    }
                                    showDialog = true
                                } catch (e: IOException) {
                                    // IOException covers failures with no HTTP status, such as a
                                    // lost connection or a timeout.
                                    dialogText = "Sin conexión o timeout."
                                    showDialog = true
                                } catch (e: Exception) {
                                    // Any other failure shows its message, or a fixed word when
                                    // the message is null.
                                    dialogText = "Error: ${e.message ?: "desconocido"}"
                                    showDialog = true
                                } finally {
                                    // Runs on success and on every caught error, so the controls
                                    // re-enable even after navigating away.
                                    loading = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading
                    ) {
                        // The label reflects the same flag that disables the button.
                        Text(if (loading) "Buscando..." else "Buscar")
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            OutlinedButton(
                onClick = { showDobladorDialog = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading
            ) {
                Text("Doblador offline")
            }

            Spacer(Modifier.height(12.dp))

            OutlinedButton(
                onClick = { navController.navigate(Routes.AJUSTES) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading
            ) {
                Text("Ajustes")
            }
        }

        // One dialog serves both validation and lookup errors; a blank dialogText falls back to a
        // generic message.
        if (showDialog) {
            AlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    TextButton(onClick = { showDialog = false }) { Text("Aceptar") }
                },
                title = { Text("Aviso") },
                text = { Text(if (dialogText.isBlank()) "Operación no válida." else dialogText) }
            )
        }

        if (showDobladorDialog) {
            // The confirm button leads to the rally offline route and the dismiss button to the
            // subida route; tapping outside only closes the dialog without navigating.
            AlertDialog(
                onDismissRequest = { showDobladorDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        showDobladorDialog = false
                        navController.navigate(Routes.DOBLADOR_OFFLINE)
                    }) { Text("Rally") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showDobladorDialog = false
                        navController.navigate(Routes.DOBLADOR_SUBIDA_OFFLINE)
                    }) { Text("Subida") }
                },
                title = { Text("Tipo de carrera") },
                text = { Text("Elige el doblador offline: rally o subida.") }
            )
        }
    }
}
