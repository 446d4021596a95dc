/*
 * Shows a settings screen whose only action deletes the locally stored rally records after the
 * user confirms. The delete button sets showConfirm, which shows the dialog; confirming closes it,
 * sets procesando, and launches a coroutine that calls RallyLocalStore.clear. The Boolean result,
 * or a caught exception, fills mensaje and okMessage, which control the text and colour shown
 * under the button.
 */
package com.example.p1registro

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

// Pantalla de ajustes simples. Permite borrar los registros locales.
@Composable
fun AjustesScreen(navController: NavHostController) {
    // Estado local para feedback al usuario
    val context: Context = LocalContext.current
    // The scope is tied to this composition, so a clear still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    var showConfirm by remember { mutableStateOf(false) }
    // Null means no message is shown; once set, the message stays until the next attempt replaces
    // it.
    var mensaje by remember { mutableStateOf<String?>(null) }
    // Only chooses the colour of mensaje: primary for success, error otherwise.
    var okMessage by remember { mutableStateOf(false) }
    // While true, the delete button is disabled, so a second clear cannot start during the first.
    var procesando by remember { mutableStateOf(false) }

    Box(modifier = Modifier
        .fillMaxSize()
        .padding(24.dp), contentAlignment = Alignment.TopStart) {
        BotonVolver(navController)
        // The 88.dp top padding keeps this column below the back button, since Box children
        // overlap.
        Column(modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 88.dp)
            .fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Ajustes", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(24.dp))

            Button(onClick = { showConfirm = true }, modifier = Modifier.fillMaxWidth(), enabled = !procesando, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                Text("Borrar registros locales")
            }
            mensaje?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = if (okMessage) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
        }
    }

    // Declared outside the Box so the dialog overlays the whole screen.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    procesando = true
                    scope.launch {
                        try {
                            // A false result gets its own failure text, distinct from the
                            // exception message below.
                            okMessage = RallyLocalStore.clear(context)
                            mensaje = if (okMessage) "Registros locales limpiados." else "No se pudieron limpiar los registros locales."
                        } catch (e: Exception) {
                            okMessage = false
                            // Uses "desconocido" when the exception carries no message.
                            mensaje = "Error: ${e.message ?: "desconocido"}"
                        } finally {
                            // Runs on success, false result or exception, so the button is always
                            // re-enabled.
                            procesando = false
                        }
                    }
                }) { Text("Borrar") }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancelar") } },
            title = { Text("¿Borrar registros locales?") },
            text = { Text("Se borrarán los registros de rally guardados en el teléfono.") }
        )
    }
}
