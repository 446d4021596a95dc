package com.example.p1registro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Cola local de subidas del doblador guardadas sin conexión.
 *
 * Se guarda en un JSON interno de la app.
 */

object SubidaOfflineStore {

    private const val FILE_NAME = "subida_doblador_offline.json"
    private val gson = Gson()
    /**
     * The TypeToken keeps the element type, so Gson builds SubidaOfflineRegistro objects rather
     * than maps.
     */
    private val listType = object : TypeToken<List<SubidaOfflineRegistro>>() {}.type

    // Añade una subida pendiente al fichero local.
    suspend fun add(context: Context, registro: SubidaOfflineRegistro) {
        withContext(Dispatchers.IO) {
            // The whole file is read and rewritten on each add, so its cost grows with the number
            // of pending entries.
            val registros = readAllSync(context, paraEscribir = true).toMutableList()
            registros.add(registro)
            writeAllSync(context, registros)
        }
    }

    // Busca las subidas locales de un puesto concreto, sin duplicados por Dorsal+Hora+Puesto.
    suspend fun findByPuesto(context: Context, puesto: String): List<SubidaOfflineRegistro> {
        return withContext(Dispatchers.IO) {
            val puestoNormalizado = normalizePuesto(puesto)
            // Entries that differ only in spaces or letter case within puesto count as the same
            // puesto, and only the first of each dorsal, hora and puesto group is kept.
            readAllSync(context)
                .filter { normalizePuesto(it.puesto) == puestoNormalizado }
                .distinctBy { "${it.dorsal}|${it.hora}|${normalizePuesto(it.puesto)}" }
                .sortedWith(compareBy({ it.hora }, { it.dorsal }))
        }
    }

    /**
     * A missing file and a file that fails to parse both read as an empty list; add gets the
     * error instead, so the file is not rewritten with only the new entry.
     */
    private fun readAllSync(context: Context, paraEscribir: Boolean = false): List<SubidaOfflineRegistro> {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return emptyList()

        return try {
            gson.fromJson(file.readText(), listType) ?: emptyList()
        } catch (e: Exception) {
            if (paraEscribir) throw IllegalStateException("No se pudieron leer los registros guardados.", e)
            emptyList()
        }
    }

    private fun writeAllSync(context: Context, registros: List<SubidaOfflineRegistro>) {
        val file = File(context.filesDir, FILE_NAME)
        file.writeText(gson.toJson(registros))
    }

    // Todos los puestos normalizados igual para comparar sin problemas de espacios o mayúsculas.
    private fun normalizePuesto(value: String): String {
        // For example, " Puesto 3 " and "PUESTO3" both become "puesto3".
        return value
            .trim()
            .lowercase(Locale.ROOT)
            .filterNot { it.isWhitespace() }
    }
}
