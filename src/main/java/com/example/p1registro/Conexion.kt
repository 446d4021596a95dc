/*
 * Moves spreadsheet files between the app's external "XLSX" folder and the server's /xlsx/ path,
 * and keeps a sidecar ".meta" file for each local copy holding an etag string and a modification
 * time. Downloads stream into a ".part" file and then rename it over the target. The meta is then
 * rebuilt from the response's Content-Length and Last-Modified as "length-millis". The conditional
 * upload sends that meta as expected_etag/expected_mtime so the server can reply 409, then stores
 * whatever etag and mtime the server's reply contains. Every network call is a blocking execute()
 * on one shared client.
 */
package com.example.p1registro

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

object Conexion {

    // Host del servidor (ServerConfig) + ruta de los archivos
    private val HOST get() = ServerConfig.host
    private const val BASE_PATH = "/xlsx/"
    /**
     * A getter rather than a stored value, so each request reads ServerConfig.host again and a
     * changed host applies to the next call.
     */
    private val BASE_URL get() = "http://$HOST$BASE_PATH"

    // Un solo cliente reusado
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Formateador de fecha HTTP para If-Modified-Since
    private val httpDate = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
        // Locale.US keeps day and month names in English whatever the device language, and GMT
        // matches the HTTP date form used by Last-Modified and If-Modified-Since.
        timeZone = TimeZone.getTimeZone("GMT")
    }

    // Archivo con meta local: ETag y mtime
    private fun metaFile(dst: File) = File(dst.parentFile, "${dst.name}.meta")
    /**
     * Writes two lines: the etag, or empty when null, then the mtime, or 0 when null.
     */
    private fun writeLocalMeta(dst: File, etag: String?, mtime: Long?) {
        metaFile(dst).writeText("${etag ?: ""}\n${mtime ?: 0L}")
        // Also stamps the file with the server's time, so a later If-Modified-Since in
        // descargarSiCambio sends the server its own timestamp.
        if (mtime != null && mtime > 0) dst.setLastModified(mtime)
    }
    private fun readLocalMeta(dst: File): Pair<String?, Long?> {
        val m = metaFile(dst)
        if (!m.exists()) return null to null
        val lines = m.readLines()
        // A blank first line becomes a null etag. A second line of "0" stays 0L, not null.
        return lines.getOrNull(0)?.ifBlank { null } to lines.getOrNull(1)?.toLongOrNull()
    }

    data class RemoteMeta(val etag: String?, val lastModified: Long?)

    /**
     * Deletes only the sidecar and leaves the data file alone. It does nothing if the folder is
     * unavailable or no meta exists.
     */
    fun limpiarMetadata(context: Context, fileName: String) {
        val dir = context.getExternalFilesDir("XLSX") ?: return
        val metaFile = File(dir, "$fileName.meta")
        if (metaFile.exists()) {
            metaFile.delete()
            println("DEBUG - Metadata limpiada: $fileName")
        }
    }

    fun actualizarMetadataLocal(context: Context, fileName: String) {
        val dir = context.getExternalFilesDir("XLSX") ?: return
        val dst = File(dir, fileName)
        if (dst.exists()) {
            // Same "length-millis" shape as calcEtag, but taken from the local file; for example,
            // 2048 bytes modified at 1700000000000 gives "2048-1700000000000".
            val newEtag = "${dst.length()}-${dst.lastModified()}"
            writeLocalMeta(dst, newEtag, dst.lastModified())
            println("DEBUG - METADATA ACTUALIZADA: $fileName")
            println("DEBUG - ETag: $newEtag")
            println("DEBUG - Tamaño: ${dst.length()}")
            println("DEBUG - MTime: ${dst.lastModified()}")
        }
    }

    // Helper para crear etag "size-mtime"
    private fun calcEtag(contentLength: Long?, lastModifiedMs: Long?): String? =
        if (contentLength != null && lastModifiedMs != null)
            "${contentLength}-${lastModifiedMs}" else null

    // Obtiene ETag/Last-Modified sin descargar
    fun headMeta(fileName: String): RemoteMeta {
        // Any non-success status, 404 included, yields both fields null, which subirSiNoCambio
        // reads as "not on the server". A missing Content-Length still keeps lm but leaves the
        // etag null.
        val req = Request.Builder().url(BASE_URL + fileName).head().build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return RemoteMeta(null, null)
            val lm = res.header("Last-Modified")?.let { httpDate.parse(it)?.time }
            val len = res.header("Content-Length")?.toLongOrNull()
            val etag = calcEtag(len, lm)
            return RemoteMeta(etag, lm)
        }
    }

    fun descargarXlsx(context: Context, fileName: String): File {
        val dir: File? = context.getExternalFilesDir("XLSX")
        // getExternalFilesDir returns null when external storage is unavailable.
        if (dir == null) throw IllegalStateException("No se pudo acceder a carpeta XLSX")
        if (!dir.exists()) dir.mkdirs()

        // Limpiar metadata vieja ANTES de descargar
        limpiarMetadata(context, fileName)

        val url = BASE_URL + fileName
        val req = Request.Builder().url(url).get().build()

        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code} al descargar $fileName")
            // Writing to ".part" first means a failed transfer leaves the old file in place,
            // though its meta has already been removed above.
            val tmp = File(dir, "$fileName.part")

            res.body?.byteStream().use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(8 * 1024)
                    var n: Int
                    while (true) {
                        // A null body counts as end of stream, which produces an empty file.
                        n = input?.read(buf) ?: -1
                        if (n <= 0) break
                        out.write(buf, 0, n)
                    }
                    out.flush()
                }
            }

            val dst = File(dir, fileName)
            // The old file is deleted first instead of relying on renameTo to overwrite it.
            if (dst.exists()) dst.delete()
            if (!tmp.renameTo(dst)) throw IllegalStateException("No se pudo mover el archivo final")

            // Construye ETag y guarda metadatos locales
            val lm = res.header("Last-Modified")?.let { httpDate.parse(it)?.time }
            val len = res.header("Content-Length")?.toLongOrNull()
            // If either header is missing, the etag is stored as "", which readLocalMeta reads
            // back as null, so the next conditional upload checks the server first.
            val etag = calcEtag(len, lm) ?: ""
            writeLocalMeta(dst, etag, lm)

            return dst
        }
    }

    fun descargarSiCambio(context: Context, fileName: String): File {
        val dir = context.getExternalFilesDir("XLSX") ?: throw IllegalStateException("No se pudo acceder a carpeta XLSX")
        if (!dir.exists()) dir.mkdirs()

        val dst = File(dir, fileName)

        val url = BASE_URL + fileName
        val reqBuilder = Request.Builder().url(url).get()

        // Si ya existe el archivo local, se añade If-Modified-Since para obtener 304 si no cambió
        if (dst.exists()) {
            // Uses the file's mtime, which writeLocalMeta set to the server's Last-Modified when
            // one was known. The format drops milliseconds.
            val ifMod = httpDate.format(Date(dst.lastModified()))
            reqBuilder.header("If-Modified-Since", ifMod)
        }

        val req = reqBuilder.build()
        client.newCall(req).execute().use { res ->
            when (res.code) {
                200 -> {
                    // Nuevo o modificado: escribimos a .part y reemplazamos
                    limpiarMetadata(context, fileName)
                    val tmp = File(dir, "$fileName.part")
                    res.body?.byteStream().use { input ->
                        FileOutputStream(tmp).use { out ->
                            val buf = ByteArray(8 * 1024)
                            while (true) {
                                val n = input?.read(buf) ?: -1
                                if (n <= 0) break
                                out.write(buf, 0, n)
                            }
                        }
                    }
                    if (dst.exists()) dst.delete()
                    if (!tmp.renameTo(dst)) throw IllegalStateException("No se pudo mover el archivo final")

                    // Seteo metadatos
                    val lm = res.header("Last-Modified")?.let { httpDate.parse(it)?.time }
                    val len = res.header("Content-Length")?.toLongOrNull()
                    val etag = calcEtag(len, lm)
                    writeLocalMeta(dst, etag ?: "", lm)
                }
                // Both the file and its meta stay untouched.
                304 -> {
                    // No cambió: usamos el local existente
                }
                else -> throw IllegalStateException("HTTP ${res.code} al comprobar $fileName")
            }
        }
        // Returns the same path whether the body was downloaded or a 304 kept the local copy.
        return dst
    }

    // Listado del directorio + regex sobre los href
    fun listarPorPrefijo(prefix: String): List<String> {
        // Fetches the server's HTML directory listing and pulls every href out of it.
        val req = Request.Builder().url(BASE_URL).get().build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code} al listar /xlsx/")
            val html = res.body?.string().orEmpty()
            val re = Regex("href=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
            // For example, href="Ventas%20Norte.xlsx" decodes to "Ventas Norte.xlsx" and is kept
            // for the prefix "ventas", because both the extension and prefix checks ignore case.
            // Hrefs containing "/" or "?" are dropped, which also removes subfolders and sort
            // links.
            return re.findAll(html)
                .map { it.groupValues[1] }
                .map { URLDecoder.decode(it, "UTF-8") }
                .filter { it.endsWith(".xlsx", true) || it.endsWith(".csv", true) }
                .filter { !it.contains("/") && !it.contains("?") }
                .filter { it.startsWith(prefix, ignoreCase = true) }
                .distinct()
                .sorted()
                .toList()
        }
    }

    fun subirSiNoCambio(
        context: Context,
        localFileName: String,
        remoteFileName: String = localFileName
    ): Pair<String, Long> {
        val dir = context.getExternalFilesDir("XLSX") ?: error("No dir")
        val f = File(dir, localFileName)
        // Fails with IllegalArgumentException before any network call.
        require(f.exists()) { "No existe $localFileName" }

        // Leer metadatos locales
        val (localEtag, localMtime) = readLocalMeta(f)

        println("DEBUG - Subiendo archivo: $localFileName")
        println("DEBUG - ETag local: $localEtag")
        println("DEBUG - MTime local: $localMtime")
        println("DEBUG - Tamaño archivo: ${f.length()}")
        println("DEBUG - LastModified real: ${f.lastModified()}")


        // Si no hay metadatos, verificar con el servidor antes de subir
        if (localEtag.isNullOrEmpty() || localMtime == null) {
            val remoteMeta = headMeta(remoteFileName)
            // With no local meta, any sign of the file on the server aborts the upload. A failed
            // HEAD lets it go ahead as a new file.
            if (remoteMeta.etag != null || remoteMeta.lastModified != null) {
                // El archivo existe en el servidor pero no tenemos metadatos
                throw Exception("Archivo local desactualizado. Descargue la versión actual primero.")
            }
        }

        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("name", remoteFileName)
            .addFormDataPart("file", remoteFileName, f.asRequestBody("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaType()))
            .apply {
                // Expectation fields are sent only when local meta has them, so an upload without
                // them carries no conflict check from the client.
                if (!localEtag.isNullOrEmpty()) addFormDataPart("expected_etag", localEtag)
                if (localMtime != null && localMtime > 0) addFormDataPart("expected_mtime", localMtime.toString())
            }
            .build()

        val req = Request.Builder()
            .url(BASE_URL + "upload.php")
            .post(body)
            .build()

        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()

            // The message includes the values sent so the mismatch with the server's copy can be
            // seen.
            if (res.code == 409) {
                throw Exception("409 conflict: server says '${text}'. sent expected_etag='${localEtag ?: ""}', expected_mtime='${localMtime ?: 0L}'.")
            }

            if (res.code != 200) {
                throw Exception("HTTP ${res.code} al subir: $text")
            }

            // Subida exitosa, obtener nuevos metadatos
            var newEtag = ""
            var newMtime = 0L

            // Extraer nuevos metadatos de la respuesta
            val etagMatch = Regex("\"etag\"\\s*:\\s*\"([^\"]+)\"").find(text)
            if (etagMatch != null) newEtag = etagMatch.groupValues[1]

            val mtimeMatch = Regex("\"mtime\"\\s*:\\s*(\\d+)").find(text)
            // When either field is absent it stays "" or 0. The stored meta then sends the next
            // conditional upload through the HEAD check, which aborts once the file exists on the
            // server.
            if (mtimeMatch != null) newMtime = mtimeMatch.groupValues[1].toLong()

            // Actualizar metadatos locales después de subida exitosa
            writeLocalMeta(f, newEtag, newMtime)

            // Returns the same pair that was just stored locally.
            return newEtag to newMtime
        }
    }

    // Sube el archivo con fuerza, sin verificar conflicto
    fun subirForzado(context: Context, localFileName: String, remoteFileName: String = localFileName) {
        val dir = context.getExternalFilesDir("XLSX") ?: error("No dir")
        val f = File(dir, localFileName)
        require(f.exists()) { "No existe $localFileName" }

        println("DEBUG - SUBIDA FORZADA: $localFileName")
        println("DEBUG - Tamaño archivo: ${f.length()}")
        println("DEBUG - LastModified: ${f.lastModified()}")

        // Sends no expected_etag or expected_mtime, only the "force" part.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("name", remoteFileName)
            .addFormDataPart("force", "true")  // Indicador especial para forzar
            .addFormDataPart("file", remoteFileName, f.asRequestBody("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaType()))
            .build()

        val req = Request.Builder()
            .url(BASE_URL + "upload.php")
            .post(body)
            .build()

        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) {
                throw Exception("HTTP ${res.code} en subida forzada: $text")
            }

            // Actualizar metadatos locales después de subida forzada
            actualizarMetadataLocal(context, localFileName)
            println("DEBUG - SUBIDA FORZADA EXITOSA: $localFileName")
        }
    }
}
