/*
 * UI tests started from MainActivity that walk Pag1's buttons, the Ajustes clear-records dialog
 * and the offline Subida screen. A further check confirms that each local store refuses to
 * overwrite a JSON file it cannot parse. Printing goes through PrinterStub once it is installed;
 * before that, printing fails on the BLUETOOTH_CONNECT permission. What the screens kept is read
 * with runBlocking from SubidaOfflineStore and RallyLocalStore.
 */
package com.example.p1registro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.p1registro.stubs.PrinterStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Pag1's buttons, AjustesScreen and DobladorSubidaOfflineScreen, from the app's start.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OfflineScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val context get() = rule.activity

    private fun waitText(text: String) = rule.waitUntil(8000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // The tall screen holds every button, so none needs scrolling.
    private fun click(text: String) {
        waitText(text)
        // onNodeWithText requires exactly one match, so every text clicked through this helper
        // must be unique on screen.
        rule.onNodeWithText(text).performClick()
    }

    private fun openSubida(puesto: String? = null) {
        click("Doblador offline")
        click("Subida")
        // Waiting for the screen title ensures the next clicks reach the Subida screen rather than
        // the previous one.
        waitText("Doblador offline Subida")
        if (puesto != null) {
            click("Puesto")
            // Opens the Puesto chooser and picks the entry with the given name.
            click(puesto)
        }
    }

    private fun salida(puesto: String) = runBlocking { SubidaOfflineStore.findByPuesto(context, puesto) }

    @Test
    fun pag1ButtonsAndDialogsOpenTheirScreens() {
        // An empty code opens an Aviso dialog, which Aceptar closes.
        click("Buscar")
        waitText("Aviso")
        rule.onNodeWithText("Introduce un código.").assertExists()
        click("Aceptar")
        click("Doblador offline")
        waitText("Tipo de carrera")
        click("Rally")
        waitText("Imprimir TODO")
        click("← Volver")
        openSubida()
        click("← Volver")
        click("Ajustes")
        waitText("Borrar registros locales")
    }

    @Test
    fun ajustesClearsRallyRecordsAfterConfirming() {
        runBlocking { RallyLocalStore.add(context, RallyLocalRegistro(nombrePuesto = "P4", dorsal = 5, hora = "10:00:00.000", origen = "DOBLADO", createdAt = 1)) }
        click("Ajustes")
        click("Borrar registros locales")
        click("Cancelar")
        // Cancelar must leave the seeded record in place.
        assertEquals(1, runBlocking { RallyLocalStore.load(context) }.registros.size)
        click("Borrar registros locales")
        waitText("¿Borrar registros locales?")
        click("Borrar")
        waitText("Registros locales limpiados.")
        assertTrue(runBlocking { RallyLocalStore.load(context) }.registros.isEmpty())
    }

    // A kept file that can't be read stays as it is: the write fails instead of keeping only the new record.
    @Test
    fun storesDoNotWriteOverAnUnreadableFile() {
        // JSON cut off in the middle of an object, so it cannot be parsed.
        val roto = "[{\"dorsal\": 3, \"hora\":"
        val rally = RallyLocalRegistro(nombrePuesto = "P4", dorsal = 5, hora = "10:00:00.000", origen = "DOBLADO", createdAt = 1)
        // Pairs each store file with a write that targets it; the rally file appears twice, once
        // for add and once for requestSync.
        val writes = listOf<Pair<String, suspend () -> Unit>>(
            "rally_registros_local.json" to { RallyLocalStore.add(context, rally) },
            "rally_registros_local.json" to { RallyLocalStore.requestSync(context, rally) },
            "subida_registros_local.json" to { SubidaLocalStore.add(context, SubidaLocalRegistro(1, "F1", "Fase 1", "P1", 5, "10:00:00.000", 1)) },
            "subida_doblador_offline.json" to { SubidaOfflineStore.add(context, SubidaOfflineRegistro("SALIDA", 5, "10:00:00.000", 1)) }
        )
        for ((name, write) in writes) {
            val file = File(context.filesDir, name).apply { writeText(roto) }
            // The write must throw, and the file must keep its broken text unchanged.
            assertTrue(name, runCatching { runBlocking { write() } }.isFailure)
            assertEquals(roto, file.readText())
        }
    }

    @Test
    fun subidaPrintsAndKeepsDorsalAndTypedHour() {
        val printer = PrinterStub.install()
        openSubida()
        click("Imprimir dorsal y hora")
        waitText("Selecciona SALIDA o LLEGADA.")
        click("Puesto")
        click("SALIDA")
        // Dorsal 0 is rejected before the hour is checked.
        rule.onNodeWithText("Dorsal").performTextInput("0")
        click("Imprimir dorsal y hora")
        waitText("Dorsal inválido.")
        // performTextInput appends, so the field now reads 07, which is accepted as dorsal 7.
        rule.onNodeWithText("Dorsal").performTextInput("7")
        // Eight digits are one short of hh:mm:ss.mmm, so printing is refused; appending 3 below
        // gives 101500123, which is 10:15:00.123.
        rule.onNodeWithText("Hora").performTextInput("10150012")
        click("Imprimir dorsal y hora")
        waitText("Introduce la hora completa: hh:mm:ss.mmm.")
        rule.onNodeWithText("Hora").performTextInput("3")
        click("Imprimir dorsal y hora")
        waitText("Impreso OK")
        assertTrue(printer.printedText().contains("7        10:15:00.123"))
        // createdAt is zeroed before comparing because its value varies from run to run.
        assertEquals(listOf(SubidaOfflineRegistro("SALIDA", 7, "10:15:00.123", 0)), salida("SALIDA").map { it.copy(createdAt = 0) })
    }

    @Test
    fun salidaLlegadaKeepAutomaticDorsalAndHourSinHoraOnlyPrints() {
        // At the LLEGADA puesto, Salida and Llegada each print a ticket with an automatic dorsal
        // and the current hour.
        openSubida("LLEGADA")
        click("Salida")
        waitText("Sin permiso BLUETOOTH_CONNECT")
        // The print failed, so nothing is kept.
        assertTrue(salida("LLEGADA").isEmpty())
        val printer = PrinterStub.install()
        click("Salida")
        rule.waitUntil(8000) { salida("LLEGADA").size == 1 }
        click("Llegada")
        rule.waitUntil(8000) { salida("LLEGADA").size == 2 }
        val kept = salida("LLEGADA")
        // Salida and Llegada each start at 1, so they do not share one counter.
        assertEquals(listOf(1, 1), kept.map { it.dorsal })
        assertTrue(kept.all { isHourFormatValidHhMmSsMmm(it.hora) })
        val text = printer.printedText()
        assertTrue(text.contains("SALIDA") && text.contains("LLEGADA"))
        click("Sin hora")
        // Sin hora must print something new but keep no record; the sleep gives any late save time
        // to show up before the count is checked.
        rule.waitUntil(8000) { printer.printedText().length > text.length }
        Thread.sleep(500)
        assertEquals(2, salida("LLEGADA").size)
    }

    @Test
    fun listadoPrintsThePuestoRecordsAndEspacioFeedsBlank() {
        // Seeds two SALIDA records out of hour order, plus one LLEGADA record that the SALIDA
        // listing must leave out.
        runBlocking {
            SubidaOfflineStore.add(context, SubidaOfflineRegistro("SALIDA", 9, "10:00:00.000", 1))
            SubidaOfflineStore.add(context, SubidaOfflineRegistro("SALIDA", 8, "09:00:00.000", 2))
            SubidaOfflineStore.add(context, SubidaOfflineRegistro("LLEGADA", 7, "11:00:00.000", 3))
        }
        val printer = PrinterStub.install()
        openSubida()
        click("Imprimir listado de este puesto")
        // Without a chosen puesto, the listing is refused.
        waitText("Selecciona SALIDA o LLEGADA.")
        click("Puesto")
        click("SALIDA")
        click("Imprimir listado de este puesto")
        waitText("Impreso OK")
        val text = printer.printedText()
        // The listing has the puesto as its header and is sorted by hour: 8 at 09:00 comes before
        // 9 at 10:00.
        assertTrue(text.contains("SALIDA\n8   09:00:00.000\n9   10:00:00.000\n"))
        assertFalse(text.contains("11:00:00.000"))
        click("Imprimir espacio")
        rule.waitUntil(8000) { printer.printedText().length > text.length }
        Thread.sleep(500)
        // Imprimir espacio prints nothing but four newlines.
        assertEquals("\n\n\n\n", printer.printedText().substring(text.length))
    }
}
