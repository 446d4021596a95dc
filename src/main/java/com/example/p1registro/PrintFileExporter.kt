/*
 * Writes plain text as a UTF-8 file into the public Documents folder and returns where it ended
 * up. Both public entry points build a time-stamped name and pass it to one writer on the IO
 * dispatcher. On Android 10 and up, that writer inserts a MediaStore row; on older versions, it
 * writes the file directly.
 */
package com.example.p1registro

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PrintFileExporter {
    suspend fun savePuestoText(context: Context, puesto: String, text: String): String =
        saveText(context, buildFileName(puesto), text)

    suspend fun saveTodoText(context: Context, text: String): String =
        saveText(context, "rally_todo_${stamp()}.txt", text)

    private suspend fun saveText(context: Context, fileName: String, text: String): String = withContext(Dispatchers.IO) {
        // On Q and later, the result is a relative Documents path, not an absolute one. A failed
        // insert or a failed stream open throws IllegalStateException.
        return@withContext if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Files.getContentUri("external"), values)
                ?: throw IllegalStateException("No se pudo crear el archivo en Documentos")
            resolver.openOutputStream(uri)?.use { os ->
                os.write(text.toByteArray(Charsets.UTF_8))
            } ?: throw IllegalStateException("No se pudo escribir el archivo en Documentos")
            "Documents/$fileName"
        } else {
            val docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            if (!docs.exists()) docs.mkdirs()
            val file = File(docs, fileName)
            file.writeText(text, Charsets.UTF_8)
            file.absolutePath
        }
    }

    private fun buildFileName(puesto: String): String {
        // For example, " Puesto 3/B " is trimmed and becomes "Puesto_3_B". A name made only of
        // symbols, such as "///", turns into "_", is trimmed to empty, and falls back to "puesto".
        val safePuesto = puesto.trim().ifBlank { "puesto" }
            .replace("[^A-Za-z0-9_-]+".toRegex(), "_")
            .trim('_')
            .take(40)
            .ifBlank { "puesto" }
        return "rally_puesto_${safePuesto}_${stamp()}.txt"
    }

    /**
     * The stamp has second resolution, so two exports in the same second share a file name.
     */
    private fun stamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
}
