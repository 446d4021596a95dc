/*
 * Drives the app's screens end to end under Robolectric: each test searches race SUBIDA1, picks a
 * puesto and a phase, and registers dorsales. It then checks what the printer received, what
 * SubidaLocalStore kept and what the server reports through ApiClient. setUp starts a fresh server
 * for every test and points the app at it through the p1registro.server system property, and
 * tearDown stops it. serverDown points that property at port 1 on the loopback address, where the
 * test expects requests to fail, and useForApp points it back, so a flow can fail partway and then
 * recover. Every wait polls for up to 10 seconds and fails the test on timeout.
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
import com.example.p1registro.stubs.PrinterStub
import com.example.p1registro.stubs.RaceServerStub
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Pag2 and Pag3 (a subida at one puesto), from Pag1 against the server and printer stand-ins.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
@OptIn(ExperimentalTestApi::class)
class SubidaRaceTest {
    // A queuing dispatcher resumes the screens' coroutines on the main thread, as on a phone (the
    // default unconfined one resumes them on OkHttp's thread, where navigate() throws).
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

    private fun serverDown() = System.setProperty("p1registro.server", "127.0.0.1:1")

    /**
     * Matches substrings, so a message is found even inside a longer label.
     */
    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits on a substring match but clicks the i-th exact match, because onAllNodesWithText
     * defaults to exact text, so i counts only exact matches.
     */
    private fun click(text: String, i: Int = 0) {
        waitText(text)
        rule.onAllNodesWithText(text)[i].performClick()
    }

    /**
     * The index counts only editable nodes labelled exactly Dorsal, so it shifts as cards are
     * removed.
     */
    private fun dorsal(i: Int, text: String) =
        rule.onAllNodes(hasText("Dorsal") and hasSetTextAction())[i].performTextInput(text)

    private fun printed(text: String) = rule.waitUntil(10_000) { printer.printedText().contains(text) }

    /**
     * Counts Quitar buttons, one for each LLEGADA card still on screen.
     */
    private fun cards(n: Int) = rule.waitUntil(10_000) { rule.onAllNodesWithText("Quitar").fetchSemanticsNodes().size == n }

    private fun toPag2() {
        waitText("Buscar")
        // onNode needs exactly one editable field on the first screen, and a second one would make
        // this lookup fail.
        rule.onNode(hasSetTextAction()).performTextInput("SUBIDA1")
        click("Buscar")
        waitText("Elegir puesto")
    }

    private fun elegirFase() {
        click("Fase")
        click("Entrenamientos")
    }

    @Test
    fun salidaPrintsKeepsSendsQueuesAndShowsEstadoAndResults() {
        toPag2()
        click("Continuar")
        waitText("Selecciona un puesto.")
        click("Puesto Solicitado")
        click("SALIDA")
        // With the server unreachable, loading the phases after Continuar fails, so the test goes
        // back and retries once the server is up again.
        serverDown()
        click("Continuar")
        waitText("No se pudieron cargar las fases")
        click("← Volver")
        server.useForApp()
        click("Puesto Solicitado")
        click("SALIDA")
        click("Continuar")
        waitText("Puesto SALIDA")
        click("Registrar dorsal")
        waitText("Selecciona una fase.")
        elegirFase()
        click("Registrar dorsal")
        // A phase is chosen but the dorsal field is still empty, so registering is refused.
        waitText("Dorsal inválido.")

        // Registering while the server is down must still print the ticket and queue the dorsal
        // for a later send.
        serverDown()
        dorsal(0, "7")
        click("Registrar dorsal")
        waitText("Sin enviar: 1 pendiente(s).")
        waitText("Pendientes de enviar: 7")
        printed("7        ")
        server.useForApp()
        click("Reenviar pendientes")
        waitText("Pendientes enviados.")
        rule.onNodeWithText("Pendientes de enviar", substring = true).assertDoesNotExist()
        dorsal(0, "8")
        click("Registrar dorsal")
        waitText("Enviado.")
        // Both dorsales are kept under race 2, phase ENT and SALIDA in the order registered,
        // whether sent at once or from the queue.
        val kept = runBlocking { SubidaLocalStore.findByFasePuesto(rule.activity, 2, "ENT", "SALIDA") }
        assertEquals(listOf(7, 8), kept.map { it.dorsal })
        val res = runBlocking { ApiClient.api.getResultados(2, "ENT") }.resultados
        // The server's hora_salida equals the locally kept hour for each dorsal, so the resent 7
        // kept the hour it was registered with.
        for (k in kept) assertEquals(k.hora, res.first { it.dorsal == k.dorsal }.horaSalida)

        dorsal(0, "9")
        click("Abandono")
        waitText("Dorsal 9: ABANDONO")
        click("Ver resultados")
        waitText("Jorge Sanz ABANDONO")
        waitText("Carlos Gil")
    }

    @Test
    fun llegadaCardsRegisterWithTheirHourAndListadoIsInHourOrder() {
        toPag2()
        click("Puesto Solicitado")
        click("LLEGADA")
        click("Continuar")
        waitText("Puesto LLEGADA")
        elegirFase()
        // The short pause keeps the three cards from being created in the same instant.
        repeat(3) { click("➕ Añadir hora"); Thread.sleep(5) }
        // Reads each card's hour in node order, so horas[0] belongs to the first card.
        val horas = rule.onAllNodes(hasText("Hora: ", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text.removePrefix("Hora: ") }
        click("Quitar", 2)
        cards(2)
        // Dorsal field indexes run one ahead of the card button indexes: 2 and 1 here, and 1 and 0
        // below.
        dorsal(2, "8")
        click("Registrar con esta hora", 1)
        // The ticket carries the card's hour, horas[1], not the time of registering.
        printed("8        ${horas[1]}")
        cards(1)
        dorsal(1, "9")
        click("Registrar con esta hora")
        cards(0)
        click("🖨️ Imprimir listado de la fase")
        // The listing is in hour order: 9 was registered last but has horas[0], so it prints
        // before 8.
        printed("Entrenamientos\n9   ${horas[0]}\n8   ${horas[1]}\n")
        // LLEGADA keeps and prints only: nothing queued, nothing sent as a start.
        rule.onNodeWithText("Pendientes de enviar", substring = true).assertDoesNotExist()
        assertTrue(runBlocking { ApiClient.api.getResultados(2, "ENT") }.resultados.none { it.horaSalida != null })
    }
}
