/*
 * Maps one dorsal's carnet from the JSON keys named in SerializedName. dorsal is the only non-null
 * field without a default, and controles holds that dorsal's RallyControlDto entries.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

data class RallyCarnetDto(
    @SerializedName("dorsal") val dorsal: Int,
    @SerializedName("id_piloto") val idPiloto: Int? = null,
    @SerializedName("piloto") val piloto: String? = null,
    @SerializedName("copiloto_nombre") val copilotoNombre: String? = null,
    @SerializedName("clase") val clase: String? = null,
    @SerializedName("grupo") val grupo: String? = null,
    @SerializedName("vehiculo") val vehiculo: String? = null,
    @SerializedName("escuderia") val escuderia: String? = null,
    @SerializedName("autorizado") val autorizado: Boolean = true,
    @SerializedName("controles") val controles: List<RallyControlDto> = emptyList()
)
