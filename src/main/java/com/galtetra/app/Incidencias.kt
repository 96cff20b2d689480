package com.galtetra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.util.Locale
import kotlin.math.abs

val TIPOS_INC = linkedMapOf(
    "falta" to "Falta", "retardo" to "Retardo", "salida_temprano" to "Salida temprano",
    "permiso" to "Permiso", "vacaciones" to "Vacaciones",
    "incapacidad" to "Incapacidad", "amonestacion" to "Amonestación",
    "reconocimiento" to "Reconocimiento", "otro" to "Otro",
)
val ICONOS_INC = mapOf(
    "falta" to "❌", "retardo" to "⏰", "salida_temprano" to "🚪", "permiso" to "📝",
    "vacaciones" to "🌴", "incapacidad" to "🩺", "amonestacion" to "⚠️",
    "reconocimiento" to "🏆", "otro" to "📌",
)
val ESTADOS_INC = mapOf(
    "registrada" to "Registrada", "solicitada" to "Por revisar",
    "aprobada" to "Aprobada", "rechazada" to "Rechazada",
)
val SOLICITABLES = listOf("permiso", "vacaciones", "incapacidad")

// ---- Avatar ----
@Composable
fun Avatar(foto: String?, nombre: String, tam: Dp = 40.dp, privada: Boolean = false) {
    // The brand gradient is drawn only when there is no photo. With a photo, a solid fill sits
    // behind the cropped image.
    Box(
        modifier = Modifier.size(tam).clip(CircleShape)
            .background(if (foto != null) SolidColor(MaterialTheme.colorScheme.primaryContainer) else Marca.degradado),
        contentAlignment = Alignment.Center,
    ) {
        // A photo takes precedence over privada, so a private avatar shows the lock only when
        // there is no photo.
        when {
            foto != null -> AsyncImage(
                model = foto, contentDescription = nombre,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            privada -> Icon(
                Icons.Filled.Lock, null,
                modifier = Modifier.size(tam * 0.45f),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
            else -> {
                // Initials of the first two words of the name
                val letras = nombre.split(' ').filter { it.isNotBlank() }.take(2)
                    .joinToString("") { it.take(1) }.uppercase(Locale.ROOT)
                // The text size scales with the avatar. The default 40.dp gives 14.4.sp. A blank
                // name yields empty text.
                Text(letras, color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = (tam.value * 0.36f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// ---- Resumen de incidencias (texto compacto) ----
fun textoIncidencias(i: ResumenInc): String {
    val p = mutableListOf<String>()
    // The singular is used only for exactly 1, so zero reads "0 faltas".
    p.add("${i.faltas} ${if (i.faltas == 1) "falta" else "faltas"}")
    // Minutes are appended only when positive, e.g. "2 retardos (15 min)".
    p.add("${i.retardos} ${if (i.retardos == 1) "retardo" else "retardos"}" +
        if (i.minutos_retardo > 0) " (${i.minutos_retardo} min)" else "")
    // Vacation days always appear, even at zero.
    p.add("${i.dias_vacaciones} días de vacaciones")
    if (i.dias_incapacidad > 0) p.add("${i.dias_incapacidad} de incapacidad")
    // The sign picks the label and the amount is shown unsigned: -150.0 becomes "descuentos " plus
    // dinero(150.0). Zero adds nothing.
    if (i.ajustes != 0.0) p.add((if (i.ajustes < 0.0) "descuentos " else "bonos ") + dinero(abs(i.ajustes)))
    // Example: "1 falta · 0 retardos · 0 días de vacaciones".
    return p.joinToString(" · ")
}

@Composable
private fun ChipEstado(estado: String) {
    // Unknown states fall back to theme colors, and the label falls back to the raw code.
    val pair = when (estado) {
        "aprobada" -> Color(0xFFDFF5EA) to Color(0xFF11683F)
        "rechazada" -> Color(0xFFFDE2E2) to Color(0xFF9B1C1C)
        "solicitada" -> Color(0xFFFFF3CD) to Color(0xFF7A4E00)
        else -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
    }
    Text(
        ESTADOS_INC[estado] ?: estado,
        modifier = Modifier.clip(CircleShape).background(pair.first)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = pair.second, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}

private fun fechaTexto(i: Incidencia): String {
    // A missing end date, or one equal to the start, is shown as a single day without a day count.
    if (i.fecha_fin == null || i.fecha_fin == i.fecha) return fechaDe(i.fecha)
    return "${fechaDe(i.fecha)} al ${fechaDe(i.fecha_fin)} · ${i.dias} días"
}
