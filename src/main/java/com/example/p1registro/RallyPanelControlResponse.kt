/*
 * Maps a JSON response that holds a race id and its control panel of RallyPanelPilotoDto entries.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

data class RallyPanelControlResponse(
    @SerializedName("id_carrera") val idCarrera: Int,
    @SerializedName("panel") val panel: List<RallyPanelPilotoDto> = emptyList()
)
