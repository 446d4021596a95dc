package com.example.p1registro

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.p1registro.ui.theme.P1RegistroTheme

// Lambdas de MainActivity: rutas del NavHost y contenido raíz.
internal object MainActivityLambdas {
    val lambda1: @Composable () -> Unit = @Composable {
        // The controller is remembered so recompositions reuse the same back stack instead of
        // resetting navigation.
        val navController = rememberNavController()

        NavHost(
            navController = navController,
            startDestination = "splash"
        ) {
            composable("splash") {
                splashContent(navController)
            }

            composable("pag1") {
                Pag1(navController = navController)
            }

            // A missing "idCarrera" argument becomes an empty string, so Pag2 must handle an empty
            // id rather than expect null.
            composable("pag2/{idCarrera}") { backStackEntry ->
                val idCarrera = backStackEntry.arguments?.getString("idCarrera") ?: ""
                Pag2(navController = navController, idCarrera = idCarrera)
            }

            // Both placeholders must keep the same names used in getString below, or the arguments
            // read as empty strings.
            composable("pag3/{idCarrera}/{puesto}") { backStackEntry ->
                val idCarrera = backStackEntry.arguments?.getString("idCarrera") ?: ""
                val puesto = backStackEntry.arguments?.getString("puesto") ?: ""
                Pag3(navController = navController, idCarrera = idCarrera, puesto = puesto)
            }
            composable("rally/{idCarrera}") { backStackEntry ->
                val idCarrera = backStackEntry.arguments?.getString("idCarrera") ?: ""
                RallyScreen(navController = navController, idCarrera = idCarrera)
            }
            composable("dobladorOffline") {
                DobladorOfflineScreen(navController = navController)
            }

            composable("dobladorSubidaOffline") {
                DobladorSubidaOfflineScreen(navController = navController)
            }

            composable("ajustes") {
                AjustesScreen(navController = navController)
            }
        }
    }

    // Lambda 2 - Surface a pantalla completa con la navegación
    val lambda2: @Composable () -> Unit = @Composable {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            lambda1()
        }
    }

    // Lambda 3 - Contenido con el Tema
    val lambda3: @Composable () -> Unit = @Composable {
        // The theme wraps the Surface so the Surface and every route pick up its colors and
        // typography.
        P1RegistroTheme(false, false) {
            lambda2()
        }
    }
}
