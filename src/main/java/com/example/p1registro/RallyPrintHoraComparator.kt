package com.example.p1registro

/**
 * Orders print records by hora, with nulls first as compareValues does.
 */
private class RallyPrintHoraComparator : Comparator<RallyPrintRegistro> {
    override fun compare(
        a: RallyPrintRegistro,
        b: RallyPrintRegistro
    ): Int = compareValues(a.hora, b.hora)
}
