/*
 * Holds one control point from a pilot's panel, read from JSON through Gson with each field's key
 * set by SerializedName; idPunto and codigo are the only fields without a default.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this class without calling its constructor, so JSON keys that are absent come out as
 * null and the null defaults are not applied.
 */
data class RallyControlDto(
    @SerializedName("id_punto") val idPunto: Int,
    @SerializedName("dia") val dia: Int? = null,
    @SerializedName("orden") val orden: Int? = null,
    @SerializedName("tipo_punto") val tipoPunto: String? = null,
    @SerializedName("codigo") val codigo: String,
    @SerializedName("nombre") val nombre: String? = null,
    @SerializedName("codigo_pasada") val codigoPasada: String? = null,
    @SerializedName("hora_ideal") val horaIdeal: String? = null,
    @SerializedName("hora_real") val horaReal: String? = null,
    @SerializedName("version") val version: Int? = null
)
