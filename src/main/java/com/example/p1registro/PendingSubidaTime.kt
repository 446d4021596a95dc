/*
 * Holds an id and an hour whose dorsal stays empty until one is set.
 */
package com.example.p1registro

internal data class PendingSubidaTime(
    val id: Long,
    val hora: String,
    val dorsal: String = ""
)
