/*
 * Keeps upload records in one JSON file in the app's private files directory, which each operation
 * reads and rewrites in full. Every public function moves to the IO dispatcher and loads the whole
 * list through readAllSync. The find functions only filter and sort that list. add and markSynced
 * change it and save it back through writeAllSync. markSynced locates its target with
 * indexOfMatching.
 */
package com.example.p1registro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SubidaLocalStore {
    private const val FILE_NAME = "subida_registros_local.json"
    private val gson = Gson()
    /**
     * Gson needs this TypeToken to rebuild the generic List<SubidaLocalRegistro> element type,
     * which the plain List class does not carry at runtime.
     */
    private val listType = object : TypeToken<List<SubidaLocalRegistro>>() {}.type

    /**
     * The whole file is read, extended and rewritten on each call. If the file is unreadable,
     * nothing is written and the call fails.
     */
    suspend fun add(context: Context, registro: SubidaLocalRegistro) = withContext(Dispatchers.IO) {
        val actual = readAllSync(context, paraEscribir = true).toMutableList()
        actual.add(registro)
        writeAllSync(context, actual)
    }

    suspend fun findByFasePuesto(
        context: Context,
        idCarrera: Int,
        codigoFase: String,
        puesto: String
    ): List<SubidaLocalRegistro> = withContext(Dispatchers.IO) {
        // Records of the same dorsal, hora and puesto collapse to the first one in file order,
        // whatever their createdAt or sync flags. The result is ordered by hora, with ties broken
        // by dorsal.
        readAllSync(context)
            .filter {
                it.idCarrera == idCarrera &&
                    it.codigoFase == codigoFase &&
                    it.puesto.equals(puesto, ignoreCase = true)
            }
            .distinctBy { "${it.dorsal}|${it.hora}|${it.puesto}" }
            .sortedWith(compareBy<SubidaLocalRegistro> { it.hora }.thenBy { it.dorsal })
    }

    // Devuelve los pendientes de sincronizar; solo se descartan copias exactas
    // (misma clave incluido createdAt), no registros repetidos del mismo dorsal.
    suspend fun findPendingSync(
        context: Context,
        idCarrera: Int,
        codigoFase: String,
        puesto: String
    ): List<SubidaLocalRegistro> = withContext(Dispatchers.IO) {
        readAllSync(context)
            .filter {
                it.idCarrera == idCarrera &&
                    it.codigoFase == codigoFase &&
                    it.puesto.equals(puesto, ignoreCase = true) &&
                    it.syncRequested &&
                    !it.apiSynced
            }
            .distinctBy {
                "${it.idCarrera}|${it.codigoFase}|${it.puesto}|${it.dorsal}|${it.hora}|${it.createdAt}"
            }
            .sortedBy { it.createdAt }
    }

    suspend fun findPendingDorsales(
        context: Context,
        idCarrera: Int,
        codigoFase: String,
        puesto: String
    ): List<Int> = withContext(Dispatchers.IO) {
        // Uses the same pending filter as findPendingSync, but returns only the dorsal numbers,
        // deduplicated and ascending. For example, pending dorsales 12, 5 and 12 give [5, 12].
        readAllSync(context)
            .filter {
                it.idCarrera == idCarrera &&
                    it.codigoFase == codigoFase &&
                    it.puesto.equals(puesto, ignoreCase = true) &&
                    it.syncRequested &&
                    !it.apiSynced
            }
            .map { it.dorsal }
            .distinct()
            .sorted()
    }

    suspend fun markSynced(context: Context, registro: SubidaLocalRegistro) = withContext(Dispatchers.IO) {
        // This reads with paraEscribir false, so an unreadable file gives an empty list, index -1,
        // and nothing is written.
        val actual = readAllSync(context).toMutableList()
        val index = indexOfMatching(actual, registro)
        // Only the first matching record is updated. The match ignores the sync flags, so an
        // already synced record gets a new uploadedAt.
        if (index >= 0) {
            actual[index] = actual[index].copy(
                syncRequested = false,
                apiSynced = true,
                uploadedAt = System.currentTimeMillis()
            )
            writeAllSync(context, actual)
        }
    }

    private fun readAllSync(context: Context, paraEscribir: Boolean = false): List<SubidaLocalRegistro> {
        val file = context.filesDir.resolve(FILE_NAME)
        // A missing file, unparsable JSON or a JSON null all read as an empty list, so lookups
        // never get an exception or null from here; add gets the read error instead.
        if (!file.exists()) return emptyList()
        return try {
            val raw = file.readText()
            gson.fromJson<List<SubidaLocalRegistro>>(raw, listType) ?: emptyList()
        } catch (e: Exception) {
            // Only add sets paraEscribir. Throwing here stops add from replacing the stored
            // records with a list that holds just the new one.
            if (paraEscribir) throw IllegalStateException("No se pudieron leer los registros guardados.", e)
            emptyList()
        }
    }

    private fun writeAllSync(context: Context, registros: List<SubidaLocalRegistro>) {
        val file = context.filesDir.resolve(FILE_NAME)
        // writeText replaces the entire file content with the serialized list.
        file.writeText(gson.toJson(registros))
    }

    private fun indexOfMatching(
        registros: List<SubidaLocalRegistro>,
        registro: SubidaLocalRegistro
    ): Int {
        // The match uses the same fields as the findPendingSync key, but puesto is compared
        // ignoring case. It returns -1 when no record matches.
        return registros.indexOfFirst {
            it.idCarrera == registro.idCarrera &&
                it.codigoFase == registro.codigoFase &&
                it.puesto.equals(registro.puesto, ignoreCase = true) &&
                it.dorsal == registro.dorsal &&
                it.hora == registro.hora &&
                it.createdAt == registro.createdAt
        }
    }
}
