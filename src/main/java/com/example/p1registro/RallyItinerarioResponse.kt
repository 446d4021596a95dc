/*
 * Carries a race id and its itinerary list of RallyPuntoDto entries, read from JSON.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

data class RallyItinerarioResponse(
    @SerializedName("id_carrera") val idCarrera: Int,
    @SerializedName("itinerario") val itinerario: List<RallyPuntoDto> = emptyList()
)
