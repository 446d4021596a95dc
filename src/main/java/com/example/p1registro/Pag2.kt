/*
 * Lets the user choose a puesto for the race passed as idCarrera, then moves to Pag3. The selected
 * value and the dropdown's open flag are remembered here and handed to Pag2DropdownContent, which
 * renders the choices. The Continuar button checks the race id first and the selection second, so
 * at most one error shows at a time. Once both are present it navigates with Routes.pag3.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * Picks the puesto of a subida (SALIDA or LLEGADA) and opens Pag3 with the race and the puesto.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Pag2(navController: NavHostController, idCarrera: String) {
    // The same puestos that DobladorSubidaOfflineScreen offers.
    val puestos = remember { listOf("SALIDA", "LLEGADA") }
    // An empty string means nothing is chosen yet, and Continuar tests it with isBlank.
    val selectedPuesto = remember { mutableStateOf("") }
    // ExposedDropdownMenuBox and Pag2DropdownContent share this flag.
    val expanded = remember { mutableStateOf(false) }
    // This screen only shows errors; null hides the message row.
    var mensaje by remember { mutableStateOf<String?>(null) }

    Box(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        BotonVolver(navController = navController)

        ClockTopRight(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 48.dp, end = 4.dp)
        )

        // The 88 dp top padding starts the column below the back button and the clock, which sits
        // 48 dp down.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 88.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "Elegir puesto", style = MaterialTheme.typography.titleLarge)

            Spacer(Modifier.height(16.dp))

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    ExposedDropdownMenuBox(
                        expanded = expanded.value,
                        onExpandedChange = { expanded.value = it }
                    ) {
                        Pag2DropdownContent(selectedPuesto, expanded, puestos)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            Button(
                onClick = {
                    // MainActivityLambdas passes "" when the race id is missing.
                    if (idCarrera.isBlank()) {
                        // When the race id is blank, the puesto is not checked at all.
                        mensaje = "Carrera no válida."
                        return@Button
                    }
                    if (selectedPuesto.value.isBlank()) {
                        mensaje = "Selecciona un puesto."
                        return@Button
                    }
                    mensaje = null
                    navController.navigate(Routes.pag3(idCarrera, selectedPuesto.value))
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Continuar")
            }

            // mensaje is a delegated var and cannot be smart-cast, so the !! below relies on this
            // check made in the same composition.
            if (mensaje != null) {
                Spacer(Modifier.height(16.dp))
                // The text always uses the error color, because every value set here is an error.
                Text(text = mensaje!!, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
