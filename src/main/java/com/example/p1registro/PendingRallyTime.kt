package com.example.p1registro

/**
 * An arrival hour of RallyScreen waiting for its dorsal; dorsal defaults to empty until a bib
 * number is assigned.
 */
internal data class PendingRallyTime(
    val id: Long,
    val hora: String,
    val dorsal: String = ""
)
