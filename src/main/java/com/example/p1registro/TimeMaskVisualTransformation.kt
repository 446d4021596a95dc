package com.example.p1registro

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/*
 * Mascara visual para escribir manualmente la hora durante la subida.
 * El usuario escribe solo digitos (hasta 7) y esta clase los pinta como 12:34,567.
 */

// Pinta los digitos 1234567 como 12:34,567 sin cambiar el valor guardado
internal class TimeMaskVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Non-digits are dropped and anything past seven digits is ignored.
        val digitos = text.text.filter { it.isDigit() }.take(7)

        // Añade ':' y ',' a la vista mientras se escribe la hora
        val formateado = buildString {
            digitos.forEachIndexed { i, c ->
                append(c)
                if (i == 1) append(':')
                if (i == 3) append(',')
            }
        }

        // Indica a Compose dónde colocar el cursor dentro del texto formateado
        val offsetMap = object : OffsetMapping {
            // Each separator before the cursor shifts it by one: after 3 digits the cursor sits at
            // 4 ("12:3"), and after 5 digits it sits at 7.
            override fun originalToTransformed(offset: Int): Int = when {
                offset <= 2 -> offset
                offset <= 4 -> offset + 1
                else -> offset + 2
            }
            // Mapping back drops the separators: display offset 6, right after the comma, becomes
            // digit 4. The result is clamped so it never points past the digits that are present.
            override fun transformedToOriginal(offset: Int): Int = when {
                offset <= 2 -> offset
                offset <= 5 -> offset - 1
                else -> offset - 2
            }.coerceIn(0, digitos.length)
        }

        return TransformedText(AnnotatedString(formateado), offsetMap)
    }
}

// Pinta los digitos 123456789 como 12:34:56.789 sin cambiar el valor guardado
internal class HourMaskVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digitos = text.text.filter { it.isDigit() }.take(9)

        // Añade ':', ':' y '.' a la vista mientras se escribe la hora
        val formateado = buildString {
            digitos.forEachIndexed { i, c ->
                append(c)
                if (i == 1 || i == 3) append(':')
                if (i == 5) append('.')
            }
        }

        val offsetMap = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int = when {
                offset <= 2 -> offset
                offset <= 4 -> offset + 1
                offset <= 6 -> offset + 2
                else -> offset + 3
            }
            override fun transformedToOriginal(offset: Int): Int = when {
                offset <= 2 -> offset
                offset <= 5 -> offset - 1
                offset <= 8 -> offset - 2
                else -> offset - 3
            }.coerceIn(0, digitos.length)
        }

        return TransformedText(AnnotatedString(formateado), offsetMap)
    }
}

// Pinta los digitos 1234 como 12:34 sin cambiar el valor guardado
internal class HourMinuteMaskVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digitos = text.text.filter { it.isDigit() }.take(4)

        // Añade ':' a la vista mientras se escribe la hora
        val formateado = buildString {
            digitos.forEachIndexed { i, c ->
                append(c)
                if (i == 1) append(':')
            }
        }

        val offsetMap = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                if (offset <= 2) offset else offset + 1
            override fun transformedToOriginal(offset: Int): Int =
                (if (offset <= 2) offset else offset - 1).coerceIn(0, digitos.length)
        }

        return TransformedText(AnnotatedString(formateado), offsetMap)
    }
}
