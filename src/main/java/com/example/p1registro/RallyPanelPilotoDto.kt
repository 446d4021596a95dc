/*
 * Groups the control points of one pilot, identified by dorsal; the empty default applies only
 * when built in Kotlin.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

data class RallyPanelPilotoDto(
    @SerializedName("dorsal") val dorsal: Int,
    @SerializedName("controles") val controles: List<RallyControlDto> = emptyList()
)
