/*
 * Carries a dorsal number and its estado text as Gson JSON fields.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

data class EstadoBody(
    @SerializedName("dorsal") val dorsal: Int,
    @SerializedName("estado") val estado: String
)
