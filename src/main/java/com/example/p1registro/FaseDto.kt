package com.example.p1registro

import com.google.gson.annotations.SerializedName

/**
 * One phase of a subida, as SubidaLocalRegistro keeps it (codigoFase, nombreFase).
 */
data class FaseDto(
    @SerializedName("codigo_fase") val codigoFase: String,
    @SerializedName("nombre_fase") val nombreFase: String
)
