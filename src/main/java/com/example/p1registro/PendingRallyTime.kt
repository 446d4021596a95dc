package com.example.p1registro

/**
 * Private to this file; dorsal defaults to empty until a bib number is assigned.
 */
private data class PendingRallyTime(
    val id: Long,
    val hora: String,
    val dorsal: String = ""
)
