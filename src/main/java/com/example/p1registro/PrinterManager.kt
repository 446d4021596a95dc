/*
 * Prints short text tickets on a paired Bluetooth printer. Each public print function builds a
 * plain text payload and, on the IO dispatcher, hands it to printTextWithRetry. That method checks
 * the permission, the adapter and the bonded printer, then makes up to two attempts with a
 * one-second pause between them. Each attempt opens a fresh RFCOMM socket, writes an ESC/POS
 * header plus the text, and closes the socket. Failures come back as PrintResult messages rather
 * than exceptions, and canExportInsteadOfPrint classifies them by matching those messages.
 */
package com.example.p1registro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object PrinterManager {

    /**
     * Used by printEscPos for both the insecure and the secure RFCOMM socket.
     */
    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * The wording of failure messages matters, because canExportInsteadOfPrint decides by
     * searching this text.
     */
    data class PrintResult(
        val ok: Boolean,
        val message: String
    )

    /**
     * Holds the number and hour that were printed or attempted, even when ok is false.
     */
    data class AutoPrintResult(
        val ok: Boolean,
        val message: String,
        val dorsalNumero: Int,
        val horaTexto: String
    )

    /**
     * Name of the preferences file; each sequence name ("salida", "llegada", "sin_hora") is a
     * separate int key inside it.
     */
    private const val PREFS_SECUENCIAS = "printer_secuencias"

    suspend fun printRegistro(
        context: Context,
        dorsal: Int,
        hora: String
    ): PrintResult = withContext(Dispatchers.IO) {

        // Dorsal, eight spaces, then hora as given; for example 12 and "10:15" give "12
        // 10:15\n".
        val text =
            "$dorsal        $hora\n"

        printTextWithRetry(context, text)
    }

    suspend fun printRallyRegistro(
        context: Context,
        dorsal: Int,
        hora: String
    ): PrintResult = withContext(Dispatchers.IO) {

        val text =
            "$dorsal        $hora\n"

        printTextWithRetry(context, text)
    }

    suspend fun printRallyListadoPuesto(
        context: Context,
        puesto: String,
        registros: List<RallyPrintRegistro>
    ): PrintResult = withContext(Dispatchers.IO) {

        // An empty list fails without touching Bluetooth, and its message contains none of the
        // export keywords, so canExportInsteadOfPrint returns false for it.
        if (registros.isEmpty()) {
            PrintResult(false, "No hay registros para imprimir")
        } else {
            val text = buildRallyListadoPuestoText(puesto, registros)
            printTextWithRetry(context, text)
        }
    }

    /**
     * Pure text builder with no I/O: a heading line, then one "dorsal   hora" line per record in
     * list order; "P1" with (7, "09:00") gives "P1\n7   09:00\n".
     */
    fun buildRallyListadoPuestoText(
        puesto: String,
        registros: List<RallyPrintRegistro>
    ): String {

        val sb = StringBuilder()

        sb.append(puesto)
            .append('\n')

        registros.forEach { registro ->
            sb.append(registro.dorsal.toString())
                .append("   ")
                .append(registro.hora)
                .append('\n')
        }

        return sb.toString()
    }

    suspend fun printRallyCompleteList(
        context: Context
    ): PrintResult = withContext(Dispatchers.IO) {

        // Reloads the stored records on every call, so the ticket reflects whatever
        // RallyLocalStore holds at that moment.
        val registros = RallyLocalStore.load(context).registros

        if (registros.isEmpty()) {
            PrintResult(false, "No hay registros para imprimir")
        } else {
            printTextWithRetry(context, buildRallyCompleteListText(registros))
        }
    }

    /**
     * There is no heading, and each line carries its own puesto; (P1, 7, "09:00") becomes "P1   7
     * 09:00".
     */
    fun buildRallyCompleteListText(
        registros: List<RallyLocalRegistro>
    ): String {

        val sb = StringBuilder()

        registros.forEach { registro ->
            sb.append(registro.nombrePuesto)
                .append("   ")
                .append(registro.dorsal.toString())
                .append("   ")
                .append(registro.hora)
                .append('\n')
        }

        return sb.toString()
    }

    // Failures caused by the printer or Bluetooth allow exporting the data instead
    fun canExportInsteadOfPrint(
        result: PrintResult
    ): Boolean {

        // A success never offers export, even if its message happens to contain a keyword.
        if (result.ok) {
            return false
        }

        val message =
            result.message.lowercase()

        // Matching is done on lowercased text. "Bluetooth apagado", "Sin permiso
        // BLUETOOTH_CONNECT", "No se encontró impresora emparejada" and "No impreso. …" all match.
        // An exception caught in printTextWithRetry gives "Error impresión: …", which matches only
        // if the exception text does, because "impresión" does not contain "impresora".
        return message.contains("bluetooth") ||
                message.contains("impresora") ||
                message.contains("printer") ||
                message.contains("permiso") ||
                message.contains("no impreso") ||
                message.contains("no se encontró") ||
                message.contains("no se encontro")
    }

    suspend fun printRallyDoblado(
        context: Context,
        dorsal: Int,
        hora: String
    ): PrintResult = withContext(Dispatchers.IO) {

        val text =
            "$dorsal        $hora\n"

        printTextWithRetry(context, text)
    }

    suspend fun printRallyPuesto(
        context: Context,
        puesto: String
    ): PrintResult = withContext(Dispatchers.IO) {

        // A fixed "PUESTO" line precedes the puesto name.
        val text =
            "PUESTO\n$puesto\n"

        printTextWithRetry(context, text)
    }

    suspend fun printTitulo(
        context: Context,
        titulo: String
    ): PrintResult = withContext(Dispatchers.IO) {

        val text =
            "$titulo\n"

        printTextWithRetry(context, text)
    }

    suspend fun printSubidaListadoFase(
        context: Context,
        nombreFase: String,
        registros: List<SubidaPrintRegistro>
    ): PrintResult = withContext(Dispatchers.IO) {

        if (registros.isEmpty()) {
            PrintResult(false, "No hay registros para imprimir")
        } else {
            val text = buildSubidaListadoFaseText(nombreFase, registros)
            printTextWithRetry(context, text)
        }
    }

    fun buildSubidaListadoFaseText(
        nombreFase: String,
        registros: List<SubidaPrintRegistro>
    ): String {

        val sb = StringBuilder()

        sb.append(nombreFase)
            .append('\n')

        registros.forEach { registro ->
            sb.append(registro.dorsal.toString())
                .append("   ")
                .append(registro.hora)
                .append('\n')
        }

        return sb.toString()
    }

    suspend fun printSalidaAutoDorsalYHora(
        context: Context
    ): AutoPrintResult = printSecuencia(context, "salida", "SALIDA\n")

    suspend fun printLlegadaAutoDorsalYHora(
        context: Context
    ): AutoPrintResult = printSecuencia(context, "llegada", "LLEGADA\n")

    /**
     * Has its own counter, independent of salida and llegada, and adds no header line, but still
     * prints the hour.
     */
    suspend fun printAutoDorsalYHora(
        context: Context
    ): AutoPrintResult = printSecuencia(context, "sin_hora", "")

    // Each sequence is kept in SharedPreferences, starts at 1 and advances only when the ticket printed
    private suspend fun printSecuencia(
        context: Context,
        secuencia: String,
        cabecera: String
    ): AutoPrintResult = withContext(Dispatchers.IO) {

        val prefs =
            context.getSharedPreferences(PREFS_SECUENCIAS, Context.MODE_PRIVATE)

        // A sequence that has never printed starts at 1.
        val dorsal = prefs.getInt(secuencia, 1)
        val hora = currentHourString()

        val r = printTextWithRetry(context, "$cabecera$dorsal        $hora\n")

        if (r.ok) {
            // The synchronous commit is acceptable because this already runs on the IO dispatcher.
            // A failed ticket leaves the stored value unchanged, so the next call retries the same
            // number.
            prefs.edit().putInt(secuencia, dorsal + 1).commit()
        }

        AutoPrintResult(r.ok, r.message, dorsal, hora)
    }

    suspend fun printEspacio(
        context: Context
    ): PrintResult = withContext(Dispatchers.IO) {

        // Three newlines, plus the line feed printEscPos always appends, feed four lines of paper.
        printTextWithRetry(
            context = context,
            text = "\n\n\n"
        )
    }

    /**
     * Does not switch dispatcher itself, so every caller wraps it in withContext(Dispatchers.IO).
     * The checks run in a fixed order, and the first one that fails returns its own message.
     */
    private suspend fun printTextWithRetry(
        context: Context,
        text: String
    ): PrintResult {

        try {

            if (!hasBluetoothPermission(context)) {
                return PrintResult(
                    false,
                    "Sin permiso BLUETOOTH_CONNECT"
                )
            }

            val adapter =
                BluetoothAdapter.getDefaultAdapter()
                    ?: return PrintResult(
                        false,
                        "Bluetooth no disponible"
                    )

            if (!adapter.isEnabled) {
                return PrintResult(
                    false,
                    "Bluetooth apagado"
                )
            }

            val device =
                findPrinter(adapter)
                    ?: return PrintResult(
                        false,
                        "No se encontró impresora emparejada"
                    )

            try {
                // Discovery is cancelled before connecting because an active scan slows RFCOMM
                // connections. A SecurityException here is ignored so printing can still proceed.
                adapter.cancelDiscovery()
            } catch (_: SecurityException) {
            }

            val first =
                tryPrint(device, text)

            if (first.ok) {
                return first
            }

            // Suspends instead of blocking, so the caller's coroutine can be cancelled during the
            // pause.
            delay(1000)

            val second =
                tryPrint(device, text)

            return if (second.ok) {
                PrintResult(
                    true,
                    "Impreso OK (2º intento)"
                )
            } else {
                // Keeps both attempt errors, for example "No impreso. 1º: read failed 2º: read
                // failed".
                PrintResult(
                    false,
                    "No impreso. " +
                            "1º: ${first.message} " +
                            "2º: ${second.message}"
                )
            }

        } catch (e: Exception) {

            // Catches anything thrown outside tryPrint, such as a SecurityException from the
            // adapter calls, and reports the exception message or, if that is null, its class
            // name.
            return PrintResult(
                false,
                "Error impresión: " +
                        (e.message
                            ?: e.javaClass.simpleName)
            )
        }
    }

    private fun hasBluetoothPermission(
        context: Context
    ): Boolean {

        // Only Android 12 (API 31) and later need the runtime BLUETOOTH_CONNECT grant; older
        // versions always pass.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED

        } else {
            true
        }
    }

    /**
     * Converts any connection or write exception into a failed result, so printTextWithRetry can
     * retry instead of aborting.
     */
    private fun tryPrint(
        device: BluetoothDevice,
        text: String
    ): PrintResult {

        return try {

            printEscPos(device, text)

            PrintResult(
                true,
                "Impreso OK"
            )

        } catch (e: Exception) {

            PrintResult(
                false,
                e.message
                    ?: e.javaClass.simpleName
            )
        }
    }

    /**
     * Works in two passes: first an exact, case-insensitive "vbtprinter" name, then the first
     * bonded device whose lowercased name contains a keyword, such as "MyPOS-58" through "pos".
     * Among several keyword matches, the iteration order of the bonded set decides.
     */
    private fun findPrinter(
        adapter: BluetoothAdapter
    ): BluetoothDevice? {

        // A null bonded set yields null, which the caller reports as no paired printer found.
        val bonded =
            adapter.bondedDevices
                ?: return null

        bonded.firstOrNull {
            it.name?.equals(
                "vbtprinter",
                ignoreCase = true
            ) == true
        }?.let {
            return it
        }

        return bonded.firstOrNull {
            val name =
                it.name
                    ?.lowercase()
                    ?: ""

            name.contains("vbtprinter") ||
                    name.contains("printer") ||
                    name.contains("pos") ||
                    name.contains("thermal") ||
                    name.contains("print")
        }
    }

    @Throws(IOException::class)
    private fun printEscPos(
        device: BluetoothDevice,
        text: String
    ) {

        // Declared outside the try so the catch branch can close a socket that was created but
        // failed to connect.
        var insecure: BluetoothSocket? = null

        // Falls back to a secure socket when the insecure one cannot connect
        val socket: BluetoothSocket =
            try {

                insecure = device
                    .createInsecureRfcommSocketToServiceRecord(
                        SPP_UUID
                    )

                insecure.connect()

                insecure

            } catch (_: Exception) {

                try {
                    insecure?.close()
                } catch (_: Exception) {
                }

                device
                    .createRfcommSocketToServiceRecord(
                        SPP_UUID
                    )
                    .also { secure ->
                        try {
                            secure.connect()
                        } catch (e: Exception) {
                            try {
                                secure.close()
                            } catch (_: Exception) {
                            }
                            // Rethrows after closing, so tryPrint records the secure socket's
                            // error as the failure message.
                            throw e
                        }
                    }
            }

        // use closes the socket after the write, and also when the write throws.
        socket.use {

            val out =
                it.outputStream

            val data = mutableListOf<Byte>()

            // ESC @: initialise
            data += byteArrayOf(0x1B, 0x40).toList()

            // ESC a 0: left alignment
            data += byteArrayOf(0x1B, 0x61, 0x00).toList()

            // GS ! 0: normal character size
            data += byteArrayOf(0x1D, 0x21, 0x00).toList()

            // Kotlin's toByteArray encodes as UTF-8, so accented characters become multi-byte
            // sequences.
            data += text
                .toByteArray()
                .toList()

            // The texts already end in a newline, so this extra line feed leaves a blank line
            // after each ticket.
            data += byteArrayOf(
                0x0A
            ).toList()

            out.write(
                data.toByteArray()
            )

            out.flush()

            // Blocks the IO thread for 250 ms inside use, so the socket closes only after this
            // pause.
            delayOutput()
        }
    }

    private fun delayOutput() {

        try {
            // Any exception thrown during the sleep, including an interruption, is ignored, and
            // the close still follows.
            Thread.sleep(250)
        } catch (_: Exception) {
        }
    }
}
