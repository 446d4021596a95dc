/*
 * Drives MainActivity from Pag1 into the offline doblador screens and checks, for Rally and for
 * Subida, that a record is kept only after its ticket prints. Printing goes through PrinterStub
 * once it is installed; before that, the app reports the missing BLUETOOTH_CONNECT permission.
 * Listados that can't print are written to a Documents/ file through the content resolver, and
 * savedFile reads that file back. Kept state is read straight from RallyLocalStore and
 * SubidaOfflineStore with runBlocking, and the tall screen qualifier keeps every control reachable
 * without scrolling.
 */
package com.example.p1registro

import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.p1registro.stubs.PrinterStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// DobladorOfflineScreen (jobs 5 to 8) and the subida screen's numbered tickets, from the app's start.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class DobladorOfflineScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val context get() = rule.activity

    private fun waitText(text: String) = rule.waitUntil(8000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // Waits until the button is enabled again (disabled while printing).
    private fun click(text: String) {
        rule.waitUntil(8000) { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text) and isEnabled()).performClick()
    }

    /**
     * The field is cleared first so that retyping replaces the earlier value instead of appending
     * to it.
     */
    private fun type(label: String, text: String) =
        rule.onNodeWithText(label).apply { performTextClearance() }.performTextInput(text)

    private fun openRally(puesto: String) {
        click("Doblador offline")
        click("Rally")
        // A blank name is passed on purpose in one test to trigger the empty-puesto message.
        type(PUESTO, puesto)
    }

    /**
     * Label text used to find the puesto field.
     */
    private val PUESTO = "Nombre del puesto (ej: Puesto 4)"

    private fun kept() = runBlocking { RallyLocalStore.load(context).registros }

    private fun salida() = runBlocking { SubidaOfflineStore.findByPuesto(context, "SALIDA") }

    /**
     * Seeds a record straight into RallyLocalStore, bypassing the screen; origen T tells these
     * apart from the DOBLADOR_OFFLINE records the screen makes.
     */
    private fun add(puesto: String, dorsal: Int, hora: String) = runBlocking {
        RallyLocalStore.add(context, RallyLocalRegistro(nombrePuesto = puesto, dorsal = dorsal, hora = hora, origen = "T", createdAt = 1))
    }

    // The fallback's message names the file; its text is read back from the Uri the app wrote to.
    private fun savedFile(): String {
        waitText("No se pudo imprimir. Archivo creado: Documents/")
        // The newest insert recorded by Robolectric's shadow resolver is the fallback file, and
        // its DISPLAY_NAME must appear in the on-screen message.
        val insert = shadowOf(context.contentResolver).insertStatements.last()
        rule.onNodeWithText("Archivo creado: Documents/" + insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), substring = true).assertExists()
        return context.contentResolver.openInputStream(insert.uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    @Test
    fun oneAtATimePrintsAndKeepsOnlyPrintedTickets() {
        // Goes through the checks in order: a blank puesto, then dorsal 0, then a valid dorsal
        // with no printer installed.
        openRally(" ")
        click("Imprimir dorsal y hora")
        waitText("Introduce el nombre del puesto.")
        type(PUESTO, "Puesto 4")
        type("Dorsal", "0")
        click("Imprimir dorsal y hora")
        waitText("Dorsal inválido.")
        type("Dorsal", "7")
        click("Imprimir dorsal y hora")
        waitText("Sin permiso BLUETOOTH_CONNECT")
        // The print failed, so nothing may have been kept.
        assertTrue(kept().isEmpty())
        val printer = PrinterStub.install()
        click("Imprimir dorsal y hora")
        waitText("Impreso OK")
        val r = kept().single()
        assertEquals(listOf("Puesto 4", "7", "DOBLADOR_OFFLINE"), listOf(r.nombrePuesto, "${r.dorsal}", r.origen))
        // The ticket is the dorsal, eight spaces and the kept hour, followed by a blank line.
        assertEquals("7        ${r.hora}\n\n", printer.printedText())
    }

    @Test
    fun listModeTakesHoursFirstThenEachCardsDorsal() {
        val printer = PrinterStub.install()
        openRally("P2")
        // The only toggleable node switches to list mode, where hours are taken first and each
        // card's dorsal is typed later.
        rule.onNode(isToggleable()).performClick()
        waitText("Sin horas pendientes.")
        // Three cards are added, and removing the first leaves two.
        repeat(3) { click("➕ Añadir doblado") }
        rule.waitUntil(8000) { rule.onAllNodesWithText("Quitar").fetchSemanticsNodes().size == 3 }
        rule.onAllNodesWithText("Quitar")[0].performClick()
        rule.waitUntil(8000) { rule.onAllNodesWithText("Quitar").fetchSemanticsNodes().size == 2 }
        // Printing a card whose dorsal is empty is refused.
        rule.onAllNodesWithText("Imprimir y guardar dorsal")[0].performClick()
        waitText("Dorsal inválido.")
        // Both cards are typed into before the first one leaves the list; the second keeps its text.
        rule.onAllNodesWithText("Dorsal")[0].performTextInput("5")
        rule.onAllNodesWithText("Dorsal")[1].performTextInput("7")
        rule.onAllNodesWithText("Imprimir y guardar dorsal")[0].performClick()
        rule.waitUntil(8000) { rule.onAllNodesWithText("Quitar").fetchSemanticsNodes().size == 1 }
        // Only one card is left, so click finds the single enabled button; after it prints, the
        // pending list is empty.
        click("Imprimir y guardar dorsal")
        waitText("Sin horas pendientes.")
        // Sorting by dorsal makes the destructuring independent of the order the store returns.
        val (r5, r7) = kept().sortedBy { it.dorsal }
        assertEquals("P2 5 P2 7", "${r5.nombrePuesto} ${r5.dorsal} ${r7.nombrePuesto} ${r7.dorsal}")
        // Both tickets carry exactly the hour that was kept for their dorsal.
        assertTrue(printer.printedText().contains("5        ${r5.hora}\n") && printer.printedText().contains("7        ${r7.hora}\n"))
    }

    @Test
    fun listadosByHourAndByDorsalPrintOrFallBackToAFile() {
        // Three records for Puesto 4 are seeded out of hour order, one of them with a lower-case
        // name, plus one for Otro. Both listings include the lower-case record and leave out Otro,
        // so the puesto match ignores case.
        add("Puesto 4", 3, "10:00:00.000")
        add("puesto 4", 1, "11:00:00.000")
        add("Puesto 4", 2, "09:00:00.000")
        add("Otro", 9, "08:00:00.000")
        // Vacío has no records, so the by-dorsal listing reports nothing to print.
        openRally("Vacío")
        click("🔢 Imprimir listado de este puesto por dorsal")
        waitText("No hay registros para imprimir")
        type(PUESTO, "Puesto 4")
        click("🖨️ Imprimir listado de este puesto")
        // With no printer, the by-hour listing falls back to a file. The file has the typed puesto
        // name as its header, then rows sorted by hour (dorsal 2 at 09:00, 3 at 10:00, 1 at 11:00)
        // with three spaces between dorsal and hour, and no trailing blank line.
        assertEquals("Puesto 4\n2   09:00:00.000\n3   10:00:00.000\n1   11:00:00.000\n", savedFile())
        val printer = PrinterStub.install()
        click("🔢 Imprimir listado de este puesto por dorsal")
        waitText("Impreso OK")
        // The by-dorsal listing orders rows 1, 2, 3 whatever their hours, and the printed form
        // ends with one extra newline.
        assertEquals("Puesto 4\n1   11:00:00.000\n2   09:00:00.000\n3   10:00:00.000\n\n", printer.printedText())
    }

    @Test
    fun imprimirTodoPrintsEveryRecordOrFallsBackToAFile() {
        openRally("")
        click("📄 Imprimir TODO el listado")
        waitText("No hay registros para imprimir")
        add("B", 2, "10:00:00.000")
        add("A", 1, "09:00:00.000")
        click("📄 Imprimir TODO el listado")
        // The full listing keeps insertion order (B before A) and prints puesto, dorsal and hour
        // on each line.
        assertEquals("B   2   10:00:00.000\nA   1   09:00:00.000\n", savedFile())
        val printer = PrinterStub.install()
        click("📄 Imprimir TODO el listado")
        waitText("Impreso OK")
        assertEquals("B   2   10:00:00.000\nA   1   09:00:00.000\n\n", printer.printedText())
    }

    @Test
    fun salidaNumberAdvancesOnlyWhenItsTicketPrinted() {
        val printer = PrinterStub.install()
        click("Doblador offline")
        click("Subida")
        click("Puesto")
        click("SALIDA")
        // At SALIDA, Salida numbers its tickets automatically, so the first press prints number 1.
        click("Salida")
        waitText("Impreso OK")
        printer.encendida = false
        click("Salida")
        // With the printer off, both print attempts fail, the message reports each one, and the
        // number is not used up.
        waitText("No impreso. 1º: Impresora apagada 2º: Impresora apagada")
        printer.encendida = true
        click("Salida")
        rule.waitUntil(8000) { salida().size == 2 }
        // Only printed tickets are kept, so the numbers run 1 and 2 with no gap for the failed
        // press.
        assertEquals(listOf(1, 2), salida().map { it.dorsal })
        // Each ticket is the puesto, then the number, eight spaces and a non-blank hour, then a
        // blank line.
        assertTrue(printer.printedText().matches(Regex("SALIDA\\n1 {8}\\S+\\n\\nSALIDA\\n2 {8}\\S+\\n\\n")))
    }
}
