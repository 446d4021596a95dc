/*
 * Carries a dorsal, its hora_real text and an optional device_id as a Gson-serialized JSON body.
 */
package com.example.p1registro

import com.google.gson.annotations.SerializedName

/**
 * origen is "APP" unless the caller passes another value.
 */
data class RallyRegistroControlBody(
    @SerializedName("dorsal")
    val dorsal: Int,

    @SerializedName("hora_real")
    val horaReal: String,

    @SerializedName("device_id")
    val deviceId: String? = null,

    @SerializedName("origen")
    val origen: String = "APP"
)
