/*
 * Lists the two operating modes, Master and Doblado, each with a display label.
 */
package com.example.p1registro

enum class RallyMode(val label: String) {
    MASTER("Master"),
    DOBLADO("Doblado")
}
