/*
 * Holds the reply to a registro call as Gson-mapped fields, each nullable with a null default, so
 * a key missing from the JSON leaves its field null.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

/**
 * Callers must null-check every field, ok included, before use.
 */
data class RallyRegistroResponse(
    @SerializedName("ok")
    val ok: Boolean? = null,

    @SerializedName("id_carrera")
    val idCarrera: Int? = null,

    @SerializedName("codigo_punto")
    val codigoPunto: String? = null,

    @SerializedName("dorsal")
    val dorsal: Int? = null,

    @SerializedName("id_piloto")
    val idPiloto: Int? = null,

    @SerializedName("id_punto")
    val idPunto: Int? = null,

    @SerializedName("id_registro")
    val idRegistro: Int? = null,

    @SerializedName("version")
    val version: Int? = null,
)
