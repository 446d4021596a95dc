package com.example.p1registro

internal class RallyPrintHoraThenDorsalComparator(
    private val thenBy: Comparator<RallyPrintRegistro>
) : Comparator<RallyPrintRegistro> {
    override fun compare(
        a: RallyPrintRegistro,
        b: RallyPrintRegistro
    ): Int {
        // Despite the name, the primary order comes from thenBy; dorsal only breaks ties, and null
        // dorsal sorts first.
        val byHora = thenBy.compare(a, b)
        if (byHora != 0) return byHora
        return compareValues(a.dorsal, b.dorsal)
    }
}
