/*
 * Holds one dorsal and hora for a race, phase and puesto, with createdAt, two false-by-default
 * sync flags and nullable uploadedAt.
 */
package com.example.p1registro

data class SubidaLocalRegistro(
    val idCarrera: Int,
    val codigoFase: String,
    val nombreFase: String,
    val puesto: String,
    val dorsal: Int,
    val hora: String,
    val createdAt: Long,
    val syncRequested: Boolean = false,
    val apiSynced: Boolean = false,
    val uploadedAt: Long? = null
)
