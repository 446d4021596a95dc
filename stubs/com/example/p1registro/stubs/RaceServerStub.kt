/*
 * Stand-in for the race server, which can't be had here: a JDK HttpServer on 127.0.0.1 (free port)
 * that answers the app's REST API (paths in ApiClient.kt) and /xlsx/ with upload.php (Conexion)
 * from race-server-data.json (class path), and keeps what the app sends: times in memory, the xlsx
 * files in a temp folder. Tests: RaceServerStub.start(), useForApp(), stop().
 */
package com.example.p1registro.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RaceServerStub private constructor() {
    // Data file and answers: snake_case JSON keys for camelCase fields
    private class Data(val carreras: List<Carrera>, val xlsx: List<Xlsx>?)
    private class Carrera(
        val idCarrera: Int, val codigo: String, val tipoCarrera: String, val itinerario: List<Punto>?,
        val fases: List<Fase>?, val dorsales: List<Piloto>, val registros: List<Registro>?
    )
    private class Punto(val idPunto: Int, val tipoPunto: String, val codigo: String, val nombre: String)
    private class Fase(val codigoFase: String, val nombreFase: String)
    private class Piloto(val dorsal: Int, val idPiloto: Int, val piloto: String, val autorizado: Boolean)
    private class Registro(val dorsal: Int, val codigoPunto: String, val horaReal: String)
    private class Xlsx(val name: String, val content: String)
    private class Control(
        val idPunto: Int, val orden: Int, val tipoPunto: String, val codigo: String, val nombre: String,
        val horaReal: String?, val version: Int?
    )
    private class Resultado(
        val dorsal: Int, val piloto: String, val autorizado: Boolean, val horaSalida: String?, val estado: String?
    )

    // Lo guardado: hora de control por (carrera, dorsal, id_punto); salida/estado por (carrera, fase, dorsal)
    private class Reg(val idRegistro: Int, val horaReal: String, val version: Int)
    private class Res(var horaSalida: String? = null, var estado: String? = null)

    private class Http(val code: Int) : Exception()
    private fun fail(code: Int): Nothing = throw Http(code)

    private val gson = GsonBuilder().serializeNulls()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val data: Data = RaceServerStub::class.java.getResourceAsStream("/race-server-data.json")!!
        .reader(Charsets.UTF_8).use { gson.fromJson(it, Data::class.java) }
    private val registros = HashMap<Triple<Int, Int, Int>, Reg>()
    private val resultados = HashMap<Triple<Int, String, Int>, Res>()
    private var lastIdRegistro = 0
    private val xlsxDir: File = Files.createTempDirectory("race-server-xlsx").toFile()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val httpDate
        get() = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

    val port: Int get() = http.address.port

    init {
        for (c in data.carreras) for (r in c.registros.orEmpty()) {
            val punto = c.itinerario.orEmpty().first { it.codigo == r.codigoPunto }
            registros[Triple(c.idCarrera, r.dorsal, punto.idPunto)] = Reg(++lastIdRegistro, r.horaReal, 1)
        }
        // Fechas HTTP en segundos: los mtime guardados son segundos enteros
        val now = System.currentTimeMillis() / 1000 * 1000
        for (x in data.xlsx.orEmpty()) File(xlsxDir, x.name).apply { writeText(x.content); setLastModified(now) }
        http.createContext("/api/") { ex -> answer(ex) { send(ex, 200, gson.toJson(api(ex))) } }
        http.createContext("/xlsx/") { ex -> answer(ex) { xlsx(ex) } }
        http.start()
    }

    fun useForApp() {
        System.setProperty("p1registro.server", "127.0.0.1:$port")
    }

    fun stop() {
        http.stop(0)
        xlsxDir.deleteRecursively()
    }

    private fun answer(ex: HttpExchange, block: () -> Unit) {
        try {
            synchronized(this) { block() }
        } catch (e: Http) {
            send(ex, e.code, "{\"detail\":\"HTTP ${e.code}\"}")
        } catch (e: Exception) {
            send(ex, 400, "{\"detail\":\"${e.javaClass.simpleName}\"}")
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json; charset=utf-8") =
        send(ex, code, body.toByteArray(Charsets.UTF_8), type)

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        val head = ex.requestMethod == "HEAD"
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty() || head) -1 else bytes.size.toLong())
        if (!head) ex.responseBody.use { it.write(bytes) }
    }

    private fun api(ex: HttpExchange): Any {
        val p = ex.requestURI.path.trim('/').split('/')
        val post = ex.requestMethod == "POST"
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (!post && p.size == 4 && p[1] == "carreras" && p[2] == "codigo") {
            val c = data.carreras.find { it.codigo == p[3] } ?: fail(404)
            return mapOf("id_carrera" to c.idCarrera, "codigo" to c.codigo, "tipo_carrera" to c.tipoCarrera)
        }
        val c = data.carreras.find { it.idCarrera.toString() == p.getOrNull(2) } ?: fail(404)
        return when {
            p[1] == "rally" && c.tipoCarrera.equals("rally", ignoreCase = true) -> rally(c, p.drop(3), post, body)
            p[1] == "subida" && !c.tipoCarrera.equals("rally", ignoreCase = true) -> subida(c, p.drop(3), post, body)
            else -> fail(404)
        }
    }

    private fun rally(c: Carrera, p: List<String>, post: Boolean, body: String): Any {
        val puntos = c.itinerario.orEmpty()
        // Uno por punto del itinerario; hora_real null hasta que se registra
        fun controles(dorsal: Int) = puntos.mapIndexed { i, pt ->
            val reg = registros[Triple(c.idCarrera, dorsal, pt.idPunto)]
            Control(pt.idPunto, i + 1, pt.tipoPunto, pt.codigo, pt.nombre, reg?.horaReal, reg?.version)
        }
        return when {
            !post && p == listOf("itinerario") -> mapOf("id_carrera" to c.idCarrera, "itinerario" to puntos)
            !post && p == listOf("panel") -> mapOf(
                "id_carrera" to c.idCarrera,
                "panel" to c.dorsales.map { mapOf("dorsal" to it.dorsal, "controles" to controles(it.dorsal)) }
            )
            !post && p.size == 2 && p[0] == "carnet" -> {
                val d = c.dorsales.find { it.dorsal.toString() == p[1] } ?: fail(404)
                val carnet = mapOf(
                    "dorsal" to d.dorsal, "id_piloto" to d.idPiloto, "piloto" to d.piloto,
                    "autorizado" to d.autorizado, "controles" to controles(d.dorsal)
                )
                mapOf("id_carrera" to c.idCarrera, "dorsal" to d.dorsal, "carnet" to carnet)
            }
            post && p.size == 3 && p[0] == "puntos" && p[2] == "registro" -> {
                val pt = puntos.find { it.codigo == p[1] } ?: fail(404)
                val b = JsonParser.parseString(body).asJsonObject
                val d = c.dorsales.find { it.dorsal == b["dorsal"]?.asInt } ?: fail(404)
                val hora = b["hora_real"]?.takeIf { !it.isJsonNull }?.asString ?: fail(400)
                val key = Triple(c.idCarrera, d.dorsal, pt.idPunto)
                // Un segundo registro del mismo dorsal y punto lo reemplaza con versión mayor
                val old = registros[key]
                val reg = Reg(old?.idRegistro ?: ++lastIdRegistro, hora, (old?.version ?: 0) + 1)
                registros[key] = reg
                mapOf(
                    "ok" to true, "id_carrera" to c.idCarrera, "codigo_punto" to pt.codigo, "dorsal" to d.dorsal,
                    "id_piloto" to d.idPiloto, "id_punto" to pt.idPunto, "id_registro" to reg.idRegistro,
                    "version" to reg.version
                )
            }
            else -> fail(404)
        }
    }

    private fun subida(c: Carrera, p: List<String>, post: Boolean, body: String): Any {
        val fases = c.fases.orEmpty()
        if (!post && p == listOf("fases")) return fases
        if (p.size != 3 || p[0] != "fases") fail(404)
        val f = fases.find { it.codigoFase == p[1] } ?: fail(404)
        fun resultado(d: Piloto) = resultados[Triple(c.idCarrera, f.codigoFase, d.dorsal)]
            .let { Resultado(d.dorsal, d.piloto, d.autorizado, it?.horaSalida, it?.estado) }
        return when {
            !post && p[2] == "resultados" -> mapOf(
                "id_carrera" to c.idCarrera, "codigo_fase" to f.codigoFase, "resultados" to c.dorsales.map(::resultado)
            )
            post && (p[2] == "salida" || p[2] == "estado") -> {
                val b = JsonParser.parseString(body).asJsonObject
                val d = c.dorsales.find { it.dorsal == b["dorsal"]?.asInt } ?: fail(404)
                val campo = if (p[2] == "salida") "hora_salida" else "estado"
                val valor = b[campo]?.takeIf { !it.isJsonNull }?.asString ?: fail(400)
                val r = resultados.getOrPut(Triple(c.idCarrera, f.codigoFase, d.dorsal)) { Res() }
                if (p[2] == "salida") r.horaSalida = valor else r.estado = valor
                resultado(d)
            }
            else -> fail(404)
        }
    }

    private fun etag(f: File) = "${f.length()}-${f.lastModified()}"

    private fun xlsx(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/xlsx/")
        val f = File(xlsxDir, name)
        when {
            name.isEmpty() -> send(ex, 200, listing(), "text/html; charset=utf-8")
            name == "upload.php" && ex.requestMethod == "POST" -> upload(ex)
            name.contains('/') || !f.isFile || ex.requestMethod !in setOf("GET", "HEAD") -> fail(404)
            else -> {
                ex.responseHeaders.set("Last-Modified", httpDate.format(Date(f.lastModified())))
                val ims = ex.requestHeaders.getFirst("If-Modified-Since")
                    ?.let { runCatching { httpDate.parse(it).time }.getOrNull() }
                if (ims != null && f.lastModified() <= ims) {
                    ex.sendResponseHeaders(304, -1)
                } else {
                    // HEAD: sin cuerpo, pero con el Content-Length del archivo
                    if (ex.requestMethod == "HEAD") ex.responseHeaders.set("Content-Length", f.length().toString())
                    val type = if (name.endsWith(".csv", true)) "text/csv"
                    else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    send(ex, 200, f.readBytes(), type)
                }
            }
        }
    }

    // Listado del directorio al estilo de un servidor web: un href por archivo
    private fun listing() = xlsxDir.list().orEmpty().sorted().joinToString(
        "\n", "<html><body><h1>Index of /xlsx/</h1>\n<a href=\"../\">../</a><br>\n", "\n</body></html>"
    ) { "<a href=\"${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}\">$it</a><br>" }

    // upload.php: name, file, expected_etag, expected_mtime, force
    private fun upload(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.trim('"')?.takeIf { it.isNotEmpty() } ?: fail(400)
        val fields = multipart(ex.requestBody.readBytes(), boundary)
        fun text(key: String) = fields[key]?.toString(Charsets.UTF_8)
        val name = text("name")?.takeIf { it.isNotBlank() && !it.contains('/') && it != "upload.php" } ?: fail(400)
        val bytes = fields["file"] ?: fail(400)
        val f = File(xlsxDir, name)
        // Conflicto si el archivo cambió desde que el cliente lo tiene (salvo force)
        val conflict = f.isFile && text("force") != "true" &&
            (text("expected_etag") != etag(f) || text("expected_mtime")?.let { it != f.lastModified().toString() } == true)
        if (conflict) {
            return send(ex, 409, "{\"error\":\"conflict\",\"etag\":\"${etag(f)}\",\"mtime\":${f.lastModified()}}")
        }
        // Segundos enteros y siempre creciente, para que un cambio en el mismo segundo también cuente
        val mtime = maxOf(System.currentTimeMillis() / 1000 * 1000, if (f.isFile) f.lastModified() + 1000 else 0)
        f.writeBytes(bytes)
        f.setLastModified(mtime)
        send(ex, 200, "{\"etag\":\"${etag(f)}\",\"mtime\":$mtime}")
    }

    // Partes de un multipart/form-data: nombre del campo -> bytes
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> =
        String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("; *name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()

    companion object {
        fun start() = RaceServerStub()
    }
}
