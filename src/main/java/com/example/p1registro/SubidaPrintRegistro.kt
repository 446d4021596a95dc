/*
 * Holds one dorsal and its hora string, with no puesto or timestamp.
 */
package com.example.p1registro

data class SubidaPrintRegistro(
    val dorsal: Int,
    val hora: String
)
