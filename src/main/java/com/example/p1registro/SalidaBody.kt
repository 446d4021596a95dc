package com.example.p1registro

import com.google.gson.annotations.SerializedName

/**
 * Request Body
 *
 * hora_salida se envía como String.
 */
data class SalidaBody(
    @SerializedName("dorsal") val dorsal: Int,
    @SerializedName("hora_salida") val horaSalida: String
)
