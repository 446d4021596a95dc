/*
 * Describes one result entry exchanged as JSON through Gson, with each property bound to a
 * snake_case key by SerializedName; instances arrive as elements of ResultadosResponse.resultados.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

/**
 * Only dorsal and autorizado are non-null types; every other property is nullable and defaults to
 * null.
 */
data class ResultadoDto(
    @SerializedName("puesto") val puesto: Int? = null,
    @SerializedName("dorsal") val dorsal: Int,
    @SerializedName("piloto") val piloto: String? = null,
    @SerializedName("nombre") val nombre: String? = null,
    @SerializedName("clase") val clase: String? = null,
    @SerializedName("autorizado") val autorizado: Boolean,
    @SerializedName("hora_salida") val horaSalida: String? = null,
    @SerializedName("hora_llegada") val horaLlegada: String? = null,
    @SerializedName("estado") val estado: String? = null,
    @SerializedName("penalizacion_ms") val penalizacionMs: Int? = null,
    @SerializedName("motivo_penalizacion") val motivoPenalizacion: String? = null,
    @SerializedName("tiempo_final_ms") val tiempoFinalMs: Int? = null
)
