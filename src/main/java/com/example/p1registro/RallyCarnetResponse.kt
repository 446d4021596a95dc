/*
 * Pairs a carnet with the race id and dorsal that come beside it in the JSON.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

data class RallyCarnetResponse(
    @SerializedName("id_carrera") val idCarrera: Int,
    @SerializedName("dorsal") val dorsal: Int,
    @SerializedName("carnet") val carnet: RallyCarnetDto
)
