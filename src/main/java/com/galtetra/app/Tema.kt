package com.galtetra.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Colores base de la marca (rosa y ciruela).
private val rosa = Color(0xFFEC5499)
private val rosa2 = Color(0xFFF478B2)
private val rosaSuave = Color(0xFFFFE1EE)
private val ciruela = Color(0xFF2A0B1F)

/** Paleta Bravas ORIGINAL (rosa/ciruela). */
val BRAVAS_ORIGINS = TemaVisual(
    clave = "bravas-origins",
    nombre = "Bravas Origins",
    descripcion = "El rosa original de Bravas: rosa, ciruela y fondos rosados.",
    claro = lightColorScheme(
        primary = rosa,
        onPrimary = ciruela,
        primaryContainer = rosaSuave,
        onPrimaryContainer = Color(0xFF5A0F33),
        secondary = rosa2,
        onSecondary = Color.White,
        surface = Color.White,
        onSurface = Color(0xFF1F1219),
        surfaceVariant = Color(0xFFF6ECF1),
        onSurfaceVariant = Color(0xFF6E5664),
        outline = Color(0xFFEFDDE6),
        background = Color(0xFFFBF7F9),
        onBackground = Color(0xFF1F1219),
        error = Color(0xFFD6336C),
    ),
    oscuro = darkColorScheme(
        primary = rosa2,
        onPrimary = Color(0xFF3A0A22),
        primaryContainer = Color(0xFF3A1A2B),
        onPrimaryContainer = Color(0xFFFFD3E6),
        secondary = rosa,
        onSecondary = ciruela,
        surface = Color(0xFF18161B),
        onSurface = Color(0xFFF7F2F5),
        surfaceVariant = Color(0xFF221F25),
        onSurfaceVariant = Color(0xFFB3A9B0),
        outline = Color(0xFF2A262D),
        background = Color(0xFF0E0D10),
        onBackground = Color(0xFFF7F2F5),
        error = Color(0xFFFF6B9A),
    ),
    degradado = listOf(rosa, rosa2),
)

/** Catálogo de temas disponibles (hoy un solo tema). */
val TEMAS: List<TemaVisual> = listOf(BRAVAS_ORIGINS)

/** Tema visual vigente (con su degradado). */
val LocalTemaVisual = staticCompositionLocalOf { BRAVAS_ORIGINS }

/** Métodos de pago: clave y nombre visible. */
val METODOS = listOf("efectivo" to "Efectivo", "tarjeta" to "Tarjeta", "transferencia" to "Transferencia", "mercadopago" to "Mercado Pago")

/** Resuelve el tema por su clave; si no la conoce, cae al original. */
fun temaDe(clave: String?): TemaVisual = TEMAS.firstOrNull { it.clave == clave } ?: BRAVAS_ORIGINS

@Composable
fun TemaBravas(tema: String? = null, contenido: @Composable () -> Unit) {
    // A null or unknown key yields BRAVAS_ORIGINS, so the theme always resolves.
    val visual = temaDe(tema)
    CompositionLocalProvider(LocalTemaVisual provides visual) {
        // Light or dark scheme follows the system setting, while the shapes are the same for both.
        MaterialTheme(
            colorScheme = if (isSystemInDarkTheme()) visual.oscuro else visual.claro,
            shapes = Shapes(
                small = RoundedCornerShape(10.dp),
                medium = RoundedCornerShape(Marca.radio),
                large = RoundedCornerShape(24.dp),
            ),
            content = contenido,
        )
    }
}

/** El mismo formato, llamado sobre el monto. */
@JvmName("dineroDe")
fun Double.dinero(): String = dinero(this)

/** $1,234.50 — formato simple con separador de miles. */
fun dinero(n: Double): String {
    // A negative amount is the positive one with its minus before the sign: -$1,234.50.
    if (Math.rint(n * 100) < 0) return "-" + dinero(-n)
    // Works in whole centavos, rounded to the nearest with ties to even: 1234.5 gives 123450, so
    // 1234 pesos and 50 cents.
    val centavos = Math.rint(n * 100).toLong()
    val pesos = centavos / 100
    val cents = (centavos % 100).toInt()
    // Reverses, groups by three from the units, then reverses back: 1234567 becomes "1,234,567".
    val entero = pesos.toString().reversed().chunked(3).joinToString(",").reversed()
    return "$$entero.${cents.toString().padStart(2, '0')}"
}

/**
 * An unknown key is returned as the raw key instead of failing.
 */
fun nombreMetodo(m: String) = METODOS.firstOrNull { it.first == m }?.second ?: m

/** Liga de WhatsApp con el mensaje ya escrito. */
fun ligaWhatsApp(telefono: String, mensaje: String): String {
    // Keeps only digits, dropping spaces, dashes and a leading plus before the length check.
    var num = telefono.filter { it.isDigit() }
    if (num.length == 10) num = "52$num" // MX: número de 10 dígitos → antepongo el código de país
    // Codifica el mensaje en UTF-8; sólo quedan tal cual los caracteres no reservados, el resto va como %XX.
    val texto = StringBuilder()
    for (b in mensaje.encodeToByteArray()) {
        // Kotlin bytes are signed. The mask maps them to 0..255 so the hex lookup never gets a
        // negative index, e.g. -61 becomes 195.
        val c = b.toInt() and 0xff
        if (c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code || c in '0'.code..'9'.code ||
            c == '-'.code || c == '.'.code || c == '_'.code || c == '~'.code
        ) {
            texto.append(c.toChar())
        } else {
            // Two uppercase hex digits, high nibble first: a space (32) becomes %20, and 195
            // becomes %C3.
            texto.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0xf])
        }
    }
    return "https://wa.me/$num?text=$texto"
}
