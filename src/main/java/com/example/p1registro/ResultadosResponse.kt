/*
 * Groups ResultadoDto entries under an optional race id, phase code and class, each bound to a
 * JSON key for Gson.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

data class ResultadosResponse(
    @SerializedName("id_carrera") val idCarrera: Int? = null,
    @SerializedName("codigo_fase") val codigoFase: String? = null,
    @SerializedName("clase") val clase: String? = null,
    @SerializedName("resultados") val resultados: List<ResultadoDto> = emptyList()
)
