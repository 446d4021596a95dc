/*
 * Builds reusable Compose pieces for a time-recording screen: a ticking clock label, and
 * digit-only text fields for chrono times (mm:ss,SSS), full hours (hh:mm:ss.mmm) and hour-minute
 * values. The fields store raw digit strings and hand display formatting to visual
 * transformations. Helper functions turn those digit strings into formatted text, check the
 * formatted shape with regexes, and read the current hour as digits.
 */
package com.example.p1registro

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the current time formatted by pattern and refreshes it about once a second while it stays
 * in composition.
 */
@Composable
fun ClockTopRight(
    modifier: Modifier = Modifier,
    pattern: String = "HH:mm:ss"
) {
    // 1) Crear el formato UNA vez por 'pattern'
    val formatter = remember(pattern) { createDateFormat(pattern) }

    // 2) Texto inicial con la hora actual
    val now = remember { mutableStateOf(formatter.format(Date())) }

    // 3) Actualizar cada segundo
    LaunchedEffect(pattern) {
        // The effect is keyed on pattern, so a new pattern cancels this loop and restarts it with
        // the new formatter; delay is where cancellation takes effect.
        while (true) {
            now.value = formatter.format(Date())
            delay(1000)
        }
    }

    Text(
        text = now.value,
        modifier = modifier,
        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 22.sp),
        textAlign = TextAlign.End
    )
}

/**
 * Uses the device's default locale.
 */
private fun createDateFormat(pattern: String): SimpleDateFormat =
    SimpleDateFormat(pattern, Locale.getDefault())

@Composable
fun TimeMaskField(
    valueDigits: String,
    onValueDigitsChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Tiempo crono",
    placeholder: String = "mm:ss,SSS"
) {
    // Drops every non-digit before calling back, so the caller's state only ever holds up to 7
    // digits, never separators.
    OutlinedTextField(
        value = valueDigits,
        onValueChange = { raw ->
            val onlyDigits = raw.filter { it.isDigit() }
            onValueDigitsChange(onlyDigits.take(7)) // mm+ss+SSS = 7 digitos
        },
        modifier = modifier,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        visualTransformation = TimeMaskVisualTransformation()
    )
}

/** Convierte digitos mm+ss+SSS a cadena visual mm:ss,SSS */
fun digitsToTimeString(digits: String): String {
    // Short input is padded on the right, so "12345" becomes "1234500" and is shown as
    // "12:34,500".
    val d = digits.filter { it.isDigit() }.take(7).padEnd(7, '0')
    val mm  = d.take(2)
    val ss  = d.drop(2).take(2)
    val sss = d.takeLast(3)
    return "$mm:$ss,$sss"
}

/** Validacion simple de formato */
fun isTimeFormatValidMmSsSss(formatted: String): Boolean {
    // Accepts one to three fraction digits, so both "01:02,5" and the three-digit output of
    // digitsToTimeString pass; surrounding whitespace is trimmed first.
    val rx = Regex("^\\d{2}:\\d{2},\\d{1,3}$") // mm:ss,S..SSS
    return rx.matches(formatted.trim())
}

@Composable
fun HourMaskField(
    valueDigits: String,
    onValueDigitsChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Hora",
    placeholder: String = "hh:mm:ss.mmm"
) {
    // Same digit-only rule as TimeMaskField, but capped at 9 digits.
    OutlinedTextField(
        value = valueDigits,
        onValueChange = { raw ->
            val onlyDigits = raw.filter { it.isDigit() }
            // Limita a 9 digitos: hh(2) + mm(2) + ss(2) + mmm(3)
            onValueDigitsChange(onlyDigits.take(9))
        },
        modifier = modifier,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        visualTransformation = HourMaskVisualTransformation()
    )
}

@Composable
fun HourMinuteMaskField(
    valueDigits: String,
    onValueDigitsChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Hora",
    placeholder: String = "hh:mm"
) {
    // Capped at 4 digits, which hourMinuteDigitsToRallyHourString expands to a full hour.
    OutlinedTextField(
        value = valueDigits,
        onValueChange = { raw ->
            val onlyDigits = raw.filter { it.isDigit() }
            // Limita a 4 digitos: hh(2) + mm(2)
            onValueDigitsChange(onlyDigits.take(4))
        },
        modifier = modifier,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        visualTransformation = HourMinuteMaskVisualTransformation()
    )
}

/** Convierte digitos hh+mm+ss+mmm a cadena visual hh:mm:ss.mmm */
fun digitsToHourString(digits: String): String {
    // Right padding means "0930" becomes "093000000", giving "09:30:00.000"; extra digits past 9
    // are cut off.
    val d = digits.filter { it.isDigit() }.take(9).padEnd(9, '0')
    val hh  = d.substring(0, 2)
    val mm  = d.substring(2, 4)
    val ss  = d.substring(4, 6)
    val mmm = d.substring(6, 9)
    return "$hh:$mm:$ss.$mmm"
}

/** Convierte digitos hh+mm a hora completa con segundos/milisegundos en cero. */
fun hourMinuteDigitsToRallyHourString(digits: String): String {
    // Padding also happens on the right, so a single "7" yields "70:00:00.000", not "07:00".
    val d = digits.filter { it.isDigit() }.take(4).padEnd(4, '0')
    val hh = d.substring(0, 2)
    val mm = d.substring(2, 4)
    return "$hh:$mm:00.000"
}

/** Validacion simple de formato */
fun isHourFormatValidHhMmSsMmm(formatted: String): Boolean {
    // Requires exactly three millisecond digits, unlike the chrono check.
    val rx = Regex("^\\d{2}:\\d{2}:\\d{2}\\.\\d{3}$")
    return rx.matches(formatted.trim())
}

/** Hora actual en digitos hhmmssmmm */
fun currentHourDigits(): String {
    // A fresh formatter is made on each call; HH gives a 24-hour value and SSS milliseconds, so
    // the result is always 9 digits.
    val sdf = SimpleDateFormat("HHmmssSSS", Locale.getDefault())
    return sdf.format(Date())
}

/** Hora actual en formato string "hh:mm:ss.mmm" */
fun currentHourString(): String {
    // Returns text that passes isHourFormatValidHhMmSsMmm.
    return digitsToHourString(currentHourDigits())
}
