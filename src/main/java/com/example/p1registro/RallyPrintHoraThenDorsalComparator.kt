package com.example.p1registro

internal class RallyPrintHoraThenDorsalComparator(
    private val horaComparator: Comparator<RallyPrintRegistro>
) : Comparator<RallyPrintRegistro> {
    override fun compare(
        a: RallyPrintRegistro,
        b: RallyPrintRegistro
    ): Int {
        // The primary order comes from horaComparator; dorsal only breaks ties.
        val byHora = horaComparator.compare(a, b)
        if (byHora != 0) return byHora
        return compareValues(a.dorsal, b.dorsal)
    }
}
