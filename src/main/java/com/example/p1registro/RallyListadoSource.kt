/*
 * Names the two sources a listing can come from, each with a display label.
 */
package com.example.p1registro

enum class RallyListadoSource(val label: String) {
    LOCAL("Local"),
    API("API")
}
