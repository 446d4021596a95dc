/*
 * Stand-in for the Bluetooth ticket printer, a device that can't be had here: Robolectric's
 * Bluetooth with the adapter on, a bonded device named "VBTPrinter" (the name PrinterManager's
 * findPrinter looks for) and BLUETOOTH_CONNECT granted to the app. Every BluetoothSocket the app
 * opens gets PrinterSocketShadow, whose output stream keeps the bytes the app sends, so the printed
 * text can be read back (the app creates its sockets itself, so Robolectric's
 * shadowOf(socket).outputStreamSink can't be reached, and its 1 KB pipe would block longer tickets).
 * PrinterSocketShadow is registered for every test by robolectric.properties:
 *   shadows=com.example.p1registro.stubs.PrinterSocketShadow
 * Tests: val printer = PrinterStub.install(); printer.printedText(); printer.encendida = false
 * makes every connection fail. Without install the adapter stays off and printing fails with the
 * app's own messages.
 */
package com.example.p1registro.stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

class PrinterStub private constructor() {
    private val received = ByteArrayOutputStream()

    /** Switched off, the printer refuses connections (connect() throws "Impresora apagada"). */
    @Volatile
    var encendida = true

    /** Everything the app sent since install, ESC/POS commands (ESC @, ESC x n, GS x n) removed. */
    fun printedText(): String {
        val bytes = synchronized(received) { received.toByteArray() }
        val text = ByteArrayOutputStream()
        var i = 0
        while (i < bytes.size) {
            when (bytes[i].toInt()) {
                0x1B -> i += if (bytes.getOrNull(i + 1)?.toInt() == '@'.code) 2 else 3
                0x1D -> i += 3
                else -> text.write(bytes[i++].toInt())
            }
        }
        return text.toString(Charsets.UTF_8)
    }

    internal val sink = object : OutputStream() {
        override fun write(b: Int) = synchronized(received) { received.write(b) }
        override fun write(b: ByteArray, off: Int, len: Int) = synchronized(received) { received.write(b, off, len) }
    }

    companion object {
        @Volatile
        internal var installed: PrinterStub? = null

        fun install(): PrinterStub {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
            shadowOf(device).setName("VBTPrinter")
            shadowOf(adapter).setBondedDevices(setOf(device))
            return PrinterStub().also { installed = it }
        }
    }
}

/** Sockets write into the installed printer; with none installed they keep Robolectric's pipe. */
@Implements(BluetoothSocket::class)
class PrinterSocketShadow : ShadowBluetoothSocket() {
    @Implementation
    override fun connect() {
        if (PrinterStub.installed?.encendida == false) throw IOException("Impresora apagada")
        super.connect()
    }

    @Implementation
    override fun getOutputStream(): OutputStream = PrinterStub.installed?.sink ?: super.getOutputStream()
}
