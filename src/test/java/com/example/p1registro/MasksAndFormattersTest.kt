/*
 * Plain JUnit checks, with no Android runner, of the time helpers and of the VisualTransformation
 * masks that show raw digits as times.
 */
package com.example.p1registro

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.VisualTransformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// The digit-to-time helpers, format checks and input masks of UiWidgets.kt and TimeMaskVisualTransformation.kt.
class MasksAndFormattersTest {
    /**
     * Runs a mask over the raw digits and returns only the displayed text.
     */
    private fun VisualTransformation.shown(digits: String) = filter(AnnotatedString(digits)).text.text

    @Test
    fun formattersAndMasksFollowTheirRules() {
        assertEquals("09:30:00.000", digitsToHourString("0930"))
        // Separators are dropped and digits beyond nine are cut, so the fourth fraction digit
        // disappears.
        assertEquals("12:34:56.789", digitsToHourString("12:34:56.7891"))
        // A single digit is padded on the right, so 9 becomes 90:00 rather than 09:00.
        assertEquals("90:00:00.000", hourMinuteDigitsToRallyHourString("9"))
        assertEquals("09:30:00.000", hourMinuteDigitsToRallyHourString("09:30"))
        assertEquals("12:30,000", digitsToTimeString("123"))
        assertTrue(isTimeFormatValidMmSsSss(" 12:30,0 "))
        assertFalse(isTimeFormatValidMmSsSss("1:30,000"))
        assertTrue(isHourFormatValidHhMmSsMmm(currentHourString()))
        assertFalse(isHourFormatValidHhMmSsMmm("09:30:00.00"))
        assertEquals(9, currentHourDigits().length)

        assertEquals("12:34,567", TimeMaskVisualTransformation().shown("1234567"))
        val hora = HourMaskVisualTransformation()
        assertEquals("12:34:56.789", hora.shown("123456789"))
        assertEquals("12:3", hora.shown("123"))
        val map = hora.filter(AnnotatedString("1234567")).offsetMapping
        // Offsets shift past the inserted ':' and '.'; for example, offset 7 of 1234567 lands at
        // 10 in 12:34:56.7.
        assertEquals(listOf(0, 2, 4, 7, 10), listOf(0, 2, 3, 5, 7).map { map.originalToTransformed(it) })
        // Going back, transformed 3 (just after "12:") maps to 2, and 9 and 10 map to 6 and 7.
        assertEquals(listOf(2, 2, 6, 7), listOf(3, 2, 9, 10).map { map.transformedToOriginal(it) })
        val hhmm = HourMinuteMaskVisualTransformation()
        assertEquals("12:34", hhmm.shown("1234"))
        val mapHhmm = hhmm.filter(AnnotatedString("123")).offsetMapping
        assertEquals(4, mapHhmm.originalToTransformed(3))
        // 123 shows as 12:3, so transformed 5 lies past the end and clamps to the original length
        // 3.
        assertEquals(listOf(2, 2, 3), listOf(2, 3, 5).map { mapHhmm.transformedToOriginal(it) })
    }
}
