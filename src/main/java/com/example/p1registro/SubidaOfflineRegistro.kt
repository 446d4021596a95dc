/*
 * One pending upload entry, serialized to JSON by SubidaOfflineStore.
 */
package com.example.p1registro

data class SubidaOfflineRegistro(
    val puesto: String,
    val dorsal: Int,
    val hora: String,
    val createdAt: Long
)
