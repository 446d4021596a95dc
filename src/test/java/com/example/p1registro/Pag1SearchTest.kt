/*
 * Types race codes into Pag1 and checks where the search leads. A rally code opens the rally
 * screen, and a subida code, even with spaces around it, opens the puesto chooser. A blank code,
 * an unknown code and an unreachable server each show their own dialog text. Each test starts a
 * RaceServerStub and points the app at it before searching.
 */
package com.example.p1registro

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.p1registro.stubs.RaceServerStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Pag1's race search, from the app's start, against the race server stand-in.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class Pag1SearchTest {
    // A StandardTestDispatcher keeps Pag1's coroutine on the main thread after the network call (the
    // default UnconfinedTestDispatcher resumes it on OkHttp's thread, where navigate() fails)
    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())
    private lateinit var server: RaceServerStub

    @Before
    fun setUp() {
        server = RaceServerStub.start()
        server.useForApp()
    }

    @After
    fun tearDown() = server.stop()

    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun buscar(code: String) {
        waitText("Buscar")
        // Pag1 has a single editable field, so hasSetTextAction finds it, and replacement clears
        // any earlier code.
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText("Buscar").performClick()
    }

    /**
     * Closes the dialog by clicking its one clickable node, whatever its label.
     */
    private fun cerrarDialogo() = rule.onNode(hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun rallyCodeOpensRallyScreen() {
        buscar("RALLY1")
        waitText("Rally")
    }

    @Test
    fun subidaCodeIsTrimmedAndOpensPag2() {
        buscar(" SUBIDA1 ")
        waitText("Elegir puesto")
    }

    @Test
    fun emptyUnknownAndNoServerShowTheirMessages() {
        buscar("  ")
        waitText("Introduce un código.")
        cerrarDialogo()
        buscar("NOPE")
        waitText("Carrera no encontrada.")
        cerrarDialogo()
        // ServerConfig reads this property on every access, so the next search goes to local port
        // 1 and fails to connect without restarting the app.
        System.setProperty("p1registro.server", "127.0.0.1:1")
        buscar("RALLY1")
        waitText("Sin conexión o timeout.")
    }
}
