/*
 * Holds a dorsal number with its hora text as a plain immutable value.
 */
package com.example.p1registro

data class RallyPrintRegistro(
    val dorsal: Int,
    val hora: String,
)
