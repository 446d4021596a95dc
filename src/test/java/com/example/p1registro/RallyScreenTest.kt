/*
 * End-to-end rally tests: search RALLY1 on Pag1, pick a punto from the itinerary served by
 * RaceServerStub, then register dorsals in the default mode or in Doblado mode. Each step is
 * checked on the printed ticket through PrinterStub and on the server's stored time through
 * ApiClient. Server and printer are set up fresh before each test. The StandardTestDispatcher
 * keeps the screen's coroutines on the main thread after network calls. The helpers match text by
 * substring, so repeated labels are picked by index.
 */
package com.example.p1registro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.p1registro.stubs.PrinterStub
import com.example.p1registro.stubs.RaceServerStub
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// RallyScreen (a rally at one punto), from Pag1 against the server and printer stand-ins.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
@OptIn(ExperimentalTestApi::class)
class RallyScreenTest {
    // Keeps Pag1's coroutine on the main thread after the network call, as on a phone
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private lateinit var server: RaceServerStub
    private lateinit var printer: PrinterStub

    @Before
    fun setUp() {
        server = RaceServerStub.start()
        server.useForApp()
        printer = PrinterStub.install()
    }

    @After
    fun tearDown() = server.stop()

    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String, i: Int = 0) {
        waitText(text)
        rule.onAllNodesWithText(text, substring = true)[i].performClick()
    }

    /**
     * Only editable nodes match, so a label that also appears as plain text is not taken; i picks
     * among repeated fields.
     */
    private fun field(label: String, text: String, i: Int = 0) =
        rule.onAllNodes(hasText(label) and hasSetTextAction())[i].performTextReplacement(text)

    /**
     * Waits until the accumulated printer output contains the text; the output keeps growing
     * through the test, so earlier tickets still match.
     */
    private fun printed(text: String) = rule.waitUntil(10_000) { printer.printedText().contains(text) }

    /**
     * Throws if the dorsal or punto is missing from the panel, and returns null while the punto
     * has no time yet, as checked later for dorsal 1 at TC1L.
     */
    private fun hora(dorsal: Int, punto: String) = runBlocking { ApiClient.api.getRallyPanelControl(1) }
        .panel.first { it.dorsal == dorsal }.controles.first { it.codigo == punto }.horaReal

    private fun toRally() {
        waitText("Buscar")
        rule.onNode(hasSetTextAction()).performTextInput("RALLY1")
        click("Buscar")
        waitText("Rally")
    }

    /**
     * The chooser's entries contain " (", and the wait holds until none is on screen, so the menu
     * has closed before the next step.
     */
    private fun punto(label: String) {
        click("Punto")
        click(label)
        rule.waitUntil(5_000) { rule.onAllNodesWithText(" (", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun masterRegistersOnServerPrintsConfirmsArrivalCardsAndApiListado() {
        toRally()
        click("Registrar dorsal")
        waitText("Selecciona un punto.")
        click("Punto")
        // The itinerary fills the chooser
        waitText("TC1S - Salida TC1 (SALIDA)")
        waitText("TC1C - Control TC1 (CONTROL)")
        // TC1L is picked first and then replaced by TC1S, which checks that the choice can be
        // changed.
        click("TC1L - Llegada TC1 (LLEGADA)")
        punto("TC1S - Salida TC1 (SALIDA)")
        field("Dorsal", "0")
        click("Registrar dorsal")
        waitText("Dorsal inválido.")

        // At a start punto MASTER sends the typed hh:mm
        field("Dorsal", "1")
        click("Registrar dorsal")
        waitText("Introduce la hora de salida: hh:mm.")
        // 0930 becomes 09:30:00.000, both on the ticket and on the server.
        field("Hora de salida", "0930")
        click("Registrar dorsal")
        waitText("Dorsal 1 registrado a las 09:30:00.000. Impreso OK")
        printed("1        09:30:00.000")
        assertEquals("09:30:00.000", hora(1, "TC1S"))

        // An unauthorised dorsal asks first and registers on "Continuar"
        field("Hora de salida", "0800")
        field("Dorsal", "2")
        click("Registrar dorsal")
        waitText("El dorsal 2 no está autorizado. ¿Registrar igualmente?")
        click("Continuar")
        waitText("Dorsal 2 registrado a las 08:00:00.000.")
        assertEquals("08:00:00.000", hora(2, "TC1S"))

        // The server's panel, in hour order
        click("Imprimir listado del punto")
        click("Imprimir API")
        // Under the punto's name, rows are sorted by hour, so dorsal 2 at 08:00 comes before
        // dorsal 1 at 09:30.
        printed("Salida TC1\n2   08:00:00.000\n1   09:30:00.000\n")

        // Already timed here: "Cancelar" leaves the server's time alone
        punto("TC1C - Control TC1 (CONTROL)")
        // A CONTROL punto shows no start-hour field.
        rule.onNodeWithText("Hora de salida").assertDoesNotExist()
        field("Dorsal", "3")
        click("Registrar dorsal")
        waitText("El dorsal 3 ya tiene hora en TC1C: 10:15:00.000.")
        click("Cancelar")
        // Gives any request a moment to run before checking that the server's time is unchanged.
        Thread.sleep(300)
        assertEquals("10:15:00.000", hora(3, "TC1C"))

        // Arrival cards: each registers with its own hour; "Quitar" drops one
        click("Añadir hora de llegada")
        // The short pause keeps the two cards' hours apart.
        Thread.sleep(5)
        click("Añadir hora de llegada")
        // Reads each card's displayed hour, in screen order, from its "Hora: " text.
        val horas = rule.onAllNodes(hasText("Hora: ", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text.removePrefix("Hora: ") }
        // Removes the second card, so the first one keeps horas[0].
        click("Quitar", 1)
        // Index 0 is the screen's main Dorsal field, so index 1 is the remaining card's field.
        field("Dorsal", "1", 1)
        click("Registrar con esta hora")
        printed("1        ${horas[0]}")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Quitar").fetchSemanticsNodes().isEmpty() }
        // The server stores the card's hour, not the time of the click.
        assertEquals(horas[0], hora(1, "TC1C"))
    }

    @Test
    fun dobladoPrintsKeepsUploadsQueuesUntilResentAndLocalListado() {
        toRally()
        punto("TC1L - Llegada TC1 (LLEGADA)")
        click("Doblado")
        // Server down: the carnet can't be read, the ticket prints and stays queued
        System.setProperty("p1registro.server", "127.0.0.1:1")
        field("Dorsal", "1")
        click("Registrar dorsal")
        waitText("Impreso OK. Pendiente de subir.")
        waitText("Pendientes de subir: 1")
        waitText("Último doblado: dorsal 1")
        // The kept record is looked up by race 1, punto code and punto name.
        val kept = runBlocking { RallyLocalStore.findByPuesto(rule.activity, 1, "TC1L", "Llegada TC1") }
        assertEquals(listOf(1), kept.map { it.dorsal })
        printed("1        ${kept[0].hora}")

        // Points the app back at the stub so hora() can reach it; dorsal 1 has no server time yet.
        server.useForApp()
        assertEquals(null, hora(1, "TC1L"))
        click("Reintentar subida")
        waitText("Pendientes subidos.")
        rule.onNodeWithText("Pendientes de subir", substring = true).assertDoesNotExist()
        // The resent record reaches the server with the hour it was printed with.
        assertEquals(kept[0].hora, hora(1, "TC1L"))

        field("Dorsal", "3")
        click("Registrar dorsal")
        // With the server reachable, a new doblado prints and uploads at once.
        waitText("Impreso OK. Subido.")
        val all = runBlocking { RallyLocalStore.findByPuesto(rule.activity, 1, "TC1L", "Llegada TC1") }
        // The store returns dorsal 1 first, so all[1] is dorsal 3.
        assertEquals(all[1].hora, hora(3, "TC1L"))

        click("Imprimir listado del punto")
        click("Imprimir local")
        // The local listing comes from the kept records, with dorsal 1 before dorsal 3.
        printed("Llegada TC1\n1   ${all[0].hora}\n3   ${all[1].hora}\n")
    }
}
