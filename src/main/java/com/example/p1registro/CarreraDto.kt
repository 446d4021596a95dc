package com.example.p1registro

import com.google.gson.annotations.SerializedName

/**
 * Race found by its code; tipoCarrera "rally" opens the rally screen.
 */
data class CarreraDto(
    @SerializedName("id_carrera") val idCarrera: Int,
    @SerializedName("tipo_carrera") val tipoCarrera: String
)
