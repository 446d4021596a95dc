/*
 * Orders print records by hora alone through compareValues, so a null hora sorts first.
 */
package com.example.p1registro

internal class RallyPrintHoraComparator : Comparator<RallyPrintRegistro> {
    override fun compare(
        a: RallyPrintRegistro,
        b: RallyPrintRegistro
    ): Int = compareValues(a.hora, b.hora)
}
