/*
 * Keeps rally records as one JSON list in a file under the app's files directory, and every change
 * reads the whole list, edits it and writes it all back. A record is queued for upload by
 * requestSync, listed by findPendingSync or findPendingDorsales, and flagged as uploaded by
 * markSynced. indexOfMatching links these calls, because it finds a record by its identity fields
 * even after its flags change. All file work runs on Dispatchers.IO, but nothing orders concurrent
 * calls against each other.
 */
package com.example.p1registro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RallyLocalStore {
    private const val FILE_NAME = "rally_registros_local.json"
    private val gson = Gson()
    /**
     * Gson needs this TypeToken to build a List of RallyLocalRegistro, since a plain class literal
     * loses the element type.
     */
    private val listType = object : TypeToken<List<RallyLocalRegistro>>() {}.type

    /**
     * Wraps the list that load returns.
     */
    data class LocalData(val registros: List<RallyLocalRegistro>)

    /**
     * Appends without checking for a match, so adding the same record twice stores two copies.
     */
    suspend fun add(context: Context, registro: RallyLocalRegistro) {
        withContext(Dispatchers.IO) {
            val registros = readAllSync(context, paraEscribir = true).toMutableList()
            registros.add(registro)
            writeAllSync(context, registros)
        }
    }

    suspend fun requestSync(context: Context, registro: RallyLocalRegistro) {
        withContext(Dispatchers.IO) {
            val registros = readAllSync(context, paraEscribir = true).toMutableList()
            // If a matching record exists, only its flags change in place; otherwise the given
            // record is appended with the flags already set.
            val index = registros.indexOfMatching(registro)
            if (index >= 0) {
                registros[index] = registros[index].copy(syncRequested = true, apiSynced = false)
            } else {
                registros.add(registro.copy(syncRequested = true, apiSynced = false))
            }
            writeAllSync(context, registros)
        }
    }

    suspend fun findPendingSync(context: Context): List<RallyLocalRegistro> {
        return withContext(Dispatchers.IO) {
            readAllSync(context)
                .filter {
                    // Records with no race or point are never listed, even when they were
                    // requested.
                    it.idCarrera != null &&
                            it.codigoPunto != null &&
                            it.syncRequested &&
                            !it.apiSynced
                }
                .distinctBy { "${it.idCarrera}|${it.codigoPunto}|${it.dorsal}|${it.hora}|${it.createdAt}" }
                .sortedBy { it.createdAt }
        }
    }

    suspend fun findPendingDorsales(
        context: Context,
        idCarrera: Int,
        codigoPunto: String
    ): List<Int> {
        return withContext(Dispatchers.IO) {
            // For example, pending dorsales 12, 5 and 12 become [5, 12].
            readAllSync(context)
                .filter {
                    it.idCarrera == idCarrera &&
                            it.codigoPunto == codigoPunto &&
                            it.syncRequested &&
                            !it.apiSynced
                }
                .map { it.dorsal }
                .distinct()
                .sorted()
        }
    }

    suspend fun markSynced(context: Context, registro: RallyLocalRegistro) {
        withContext(Dispatchers.IO) {
            // Without paraEscribir, an unreadable file gives an empty list, so nothing matches and
            // nothing is written.
            val registros = readAllSync(context).toMutableList()
            val index = registros.indexOfMatching(registro)
            if (index >= 0) {
                registros[index] = registros[index].copy(
                    syncRequested = false,
                    apiSynced = true,
                    uploadedAt = System.currentTimeMillis()
                )
                // The file is rewritten only on a match, so an unknown record leaves it unchanged.
                writeAllSync(context, registros)
            }
        }
    }

    suspend fun findByPuesto(
        context: Context,
        idCarrera: Int?,
        codigoPunto: String?,
        nombrePuesto: String
    ): List<RallyLocalRegistro> {
        return withContext(Dispatchers.IO) {
            // For example, "Puesto 3" and " puesto3" both normalize to "puesto3".
            val puestoNorm = normalizePuesto(nombrePuesto)

            // A null idCarrera matches any race; a record matches on an equal non-null codigoPunto
            // or on an equal normalized post name.
            readAllSync(context)
                .filter {
                    (idCarrera == null || it.idCarrera == idCarrera) &&
                            (
                                    (codigoPunto != null && it.codigoPunto == codigoPunto) ||
                                            normalizePuesto(it.nombrePuesto) == puestoNorm
                                    )
                }
                .distinctBy { "${it.dorsal}|${it.hora}|${normalizePuesto(it.nombrePuesto)}" }
                .sortedWith(compareBy<RallyLocalRegistro> { it.hora }.thenBy { it.dorsal })
        }
    }

    // Every kept record, in stored order.
    suspend fun load(context: Context): LocalData {
        return withContext(Dispatchers.IO) { LocalData(readAllSync(context)) }
    }

    suspend fun clear(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            val archivo = File(context.filesDir, FILE_NAME)
            // True when the file was already absent or was deleted; false only when the delete
            // fails.
            !archivo.exists() || archivo.delete()
        }
    }

    private fun readAllSync(context: Context, paraEscribir: Boolean = false): List<RallyLocalRegistro> {
        val archivo = File(context.filesDir, FILE_NAME)
        if (!archivo.exists()) return emptyList()

        // A read or parse failure yields an empty list for lookups; add and requestSync get the
        // error instead, so an unreadable file is never written over.
        return try {
            val json = archivo.readText()
            // A null result from Gson becomes an empty list.
            gson.fromJson<List<RallyLocalRegistro>>(json, listType) ?: emptyList()
        } catch (e: Exception) {
            if (paraEscribir) throw IllegalStateException("No se pudieron leer los registros guardados.", e)
            emptyList()
        }
    }

    private fun writeAllSync(context: Context, registros: List<RallyLocalRegistro>) {
        val archivo = File(context.filesDir, FILE_NAME)
        // writeText replaces the whole file with the serialized list.
        archivo.writeText(gson.toJson(registros))
    }

    private fun normalizePuesto(value: String): String {
        // Quita espacios y los ignora al comparar puestos.
        return value.trim().lowercase(Locale.ROOT).filterNot { it.isWhitespace() }
    }

    /**
     * Identity of a record is createdAt plus race, point, dorsal and hora; syncRequested,
     * apiSynced and uploadedAt are left out so a record still matches after its flags change.
     */
    private fun List<RallyLocalRegistro>.indexOfMatching(registro: RallyLocalRegistro): Int {
        return indexOfFirst {
            it.createdAt == registro.createdAt &&
                    it.idCarrera == registro.idCarrera &&
                    it.codigoPunto == registro.codigoPunto &&
                    it.dorsal == registro.dorsal &&
                    it.hora == registro.hora
        }
    }
}
