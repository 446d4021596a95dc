/*
 * Builds the app's root UI: content wraps surface in P1RegistroTheme, surface fills the screen and
 * draws navHost, and navHost maps each route in Routes to a screen. All screens share one
 * NavController, so content is the single entry point for the whole interface.
 */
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
    /**
     * The controller is remembered across recompositions, and every destination gets this same
     * instance, so all screens act on one back stack.
     */
    val navHost: @Composable () -> Unit = @Composable {
        val navController = rememberNavController()

        // Routes.SPLASH is the first destination shown.
        NavHost(
            navController = navController,
            startDestination = Routes.SPLASH
        ) {
            composable(Routes.SPLASH) {
                splashContent(navController)
            }

            composable(Routes.PAG1) {
                Pag1(navController = navController)
            }

            // A missing idCarrera argument becomes an empty string, so Pag2 never gets null and
            // must handle the empty case.
            composable(Routes.PAG2) { backStackEntry ->
                val idCarrera = backStackEntry.arguments?.getString("idCarrera") ?: ""
                Pag2(navController = navController, idCarrera = idCarrera)
            }

            composable(Routes.PAG3) { backStackEntry ->
                val idCarrera = backStackEntry.arguments?.getString("idCarrera") ?: ""
                // Each argument falls back to an empty string independently of the other.
                val puesto = backStackEntry.arguments?.getString("puesto") ?: ""
                Pag3(navController = navController, idCarrera = idCarrera, puesto = puesto)
            }
            composable(Routes.RALLY) { backStackEntry ->
                val idCarrera = backStackEntry.arguments?.getString("idCarrera") ?: ""
                RallyScreen(navController = navController, idCarrera = idCarrera)
            }
            composable(Routes.DOBLADOR_OFFLINE) {
                DobladorOfflineScreen(navController = navController)
            }

            composable(Routes.DOBLADOR_SUBIDA_OFFLINE) {
                DobladorSubidaOfflineScreen(navController = navController)
            }

            composable(Routes.AJUSTES) {
                AjustesScreen(navController = navController)
            }
        }
    }

    // Surface a pantalla completa con la navegación
    val surface: @Composable () -> Unit = @Composable {
        // fillMaxSize makes the Surface cover the whole window before navigation is drawn inside
        // it.
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            navHost()
        }
    }

    // Contenido con el Tema
    val content: @Composable () -> Unit = @Composable {
        P1RegistroTheme(false, false) {
            surface()
        }
    }
}
