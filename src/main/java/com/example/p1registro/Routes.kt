/*
 * Defines navigation route strings; templated routes use {name} segments, and the functions below
 * build concrete paths by inserting the given values.
 */
package com.example.p1registro

object Routes {
    const val SPLASH = "splash"

    const val PAG1 = "pag1"

    const val PAG2 = "pag2/{idCarrera}"

    const val PAG3 = "pag3/{idCarrera}/{puesto}"

    const val RALLY = "rally/{idCarrera}"

    const val DOBLADOR_OFFLINE = "dobladorOffline"

    const val DOBLADOR_SUBIDA_OFFLINE = "dobladorSubidaOffline"

    const val AJUSTES = "ajustes"

    fun pag2(idCarrera: String): String {
        return "pag2/$idCarrera"
    }

    fun pag3(
        idCarrera: String,
        puesto: String
    ): String {
        // For example, pag3("12", "3") yields "pag3/12/3", matching the PAG3 template segment by
        // segment.
        return "pag3/$idCarrera/$puesto"
    }

    fun rally(idCarrera: String): String {
        return "rally/$idCarrera"
    }
}
