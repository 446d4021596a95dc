/*
 * Maps a JSON point record onto Kotlin fields through Gson, with each property bound to its
 * snake_case key by @SerializedName.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

/**
 * Only idPunto, tipoPunto, codigo and nombre have no default; when built in Kotlin, activo
 * defaults to true and the others to null.
 */
data class RallyPuntoDto(
    @SerializedName("id_punto")
    val idPunto: Int,

    @SerializedName("id_carrera")
    val idCarrera: Int? = null,

    @SerializedName("dia")
    val dia: Int? = null,

    @SerializedName("orden")
    val orden: Int? = null,

    @SerializedName("tipo_punto")
    val tipoPunto: String,

    @SerializedName("codigo")
    val codigo: String,

    @SerializedName("nombre")
    val nombre: String,

    @SerializedName("id_pasada")
    val idPasada: Int? = null,

    @SerializedName("codigo_pasada")
    val codigoPasada: String? = null,

    @SerializedName("tiempo_desde_anterior_ms")
    val tiempoDesdeAnteriorMs: Int? = null,

    @SerializedName("activo")
    val activo: Boolean = true,
)
