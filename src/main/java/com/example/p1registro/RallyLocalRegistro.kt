/*
 * Describes one timing record kept on the device: the post name, dorsal and time, plus flags and
 * timestamps that track uploading.
 */
package com.example.p1registro

data class RallyLocalRegistro(
    val idCarrera: Int? = null,
    val codigoPunto: String? = null,
    val nombrePuesto: String,
    val dorsal: Int,
    val hora: String,
    val origen: String,
    val createdAt: Long,
    val syncRequested: Boolean = false,
    val apiSynced: Boolean = false,
    val uploadedAt: Long? = null
)
