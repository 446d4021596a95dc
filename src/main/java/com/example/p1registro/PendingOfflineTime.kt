package com.example.p1registro

/**
 * Same shape as PendingRallyTime: an hour marked in list mode; dorsal stays empty until it is
 * filled in.
 */
data class PendingOfflineTime(
    val id: Long,
    val hora: String,
    val dorsal: String = ""
)
