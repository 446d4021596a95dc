/*
 * Checks Conexion's file exchange against a RaceServerStub started for each test: listing by race
 * prefix, downloading into app storage with a .meta file holding the ETag, conditional
 * re-download, and uploads. An upload is refused with 409 once the server copy has changed, unless
 * it is forced. setUp must start the server and point the app at it before any Conexion call, and
 * tearDown stops it so tests do not share a server.
 */
package com.example.p1registro

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.p1registro.stubs.RaceServerStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Conexion's spreadsheet exchange with /xlsx/ of the race server stand-in.
@RunWith(RobolectricTestRunner::class)
class ConexionTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: RaceServerStub

    @Before
    fun setUp() {
        server = RaceServerStub.start()
        server.useForApp()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun listsDownloadsAndKeepsUnchangedFile() {
        // The prefix is given in upper case while the names are lower case, so the match ignores
        // case.
        assertEquals(listOf("rally1_dorsales.csv", "rally1_tiempos.xlsx"), Conexion.listarPorPrefijo("RALLY1"))
        val f = Conexion.descargarXlsx(context, "rally1_tiempos.xlsx")
        assertEquals("dorsal;punto;hora\n3;TC1C;10:15:00.000\n", f.readText())
        val meta = Conexion.headMeta(f.name)
        // The ETag is the downloaded file's length and mtime joined by a dash, and the local mtime
        // equals the server's, so both expected values come from the local copy.
        assertEquals(Conexion.RemoteMeta("${f.length()}-${f.lastModified()}", f.lastModified()), meta)
        // The first line of the name.meta file beside the download holds that same ETag.
        assertEquals(meta.etag, File(f.parentFile, "${f.name}.meta").readLines()[0])
        // Unchanged on the server: 304, the local copy stays
        val mtime = f.lastModified()
        f.writeText("local")
        // Writing changes the mtime, so it is set back and only the content differs; the stored
        // ETag still matches, the server answers 304 and "local" is kept.
        f.setLastModified(mtime)
        assertEquals("local", Conexion.descargarSiCambio(context, f.name).readText())
    }

    @Test
    fun uploadsRefusesConflictAndForces() {
        val f = Conexion.descargarXlsx(context, "subida2_tiempos.xlsx")
        f.writeText("7;ENT;10:00:01.000\n")
        // subirSiNoCambio returns the server's new ETag and mtime, and a following HEAD must
        // report the same pair.
        val (etag, mtime) = Conexion.subirSiNoCambio(context, f.name)
        assertEquals(Conexion.RemoteMeta(etag, mtime), Conexion.headMeta(f.name))
        // Another phone changes it on the server: a plain upload is refused, a forced one stores it
        File(f.parentFile, "otro.xlsx").writeText("8;ENT;10:00:02.000\n")
        // With two names, subirForzado stores otro.xlsx's content under f.name, so the server copy
        // no longer matches the ETag kept for f.
        Conexion.subirForzado(context, "otro.xlsx", f.name)
        f.writeText("7;ENT;10:00:03.000\n")
        // The refused upload throws, and its message starts with the HTTP status.
        val e = assertThrows(Exception::class.java) { Conexion.subirSiNoCambio(context, f.name) }
        assertTrue(e.message!!.startsWith("409"))
        Conexion.subirForzado(context, f.name)
        assertEquals("7;ENT;10:00:03.000\n", Conexion.descargarXlsx(context, f.name).readText())
    }
}
