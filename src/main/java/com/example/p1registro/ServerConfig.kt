package com.example.p1registro

/**
 * Servidor de la carrera: host (y puerto, si lo hay) que usan Conexion y ApiClient.
 * Por defecto es la dirección fija del servidor; la propiedad "p1registro.server" la cambia.
 */
object ServerConfig {
    const val DEFAULT_HOST = "203.0.113.10"

    val host: String get() = System.getProperty("p1registro.server") ?: DEFAULT_HOST

    val baseUrl: String get() = "http://$host/"
}
