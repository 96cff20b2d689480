package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** La mascota Bravi: lo que dice, su saludo, sus eventos y su vista. */
interface Mascota {
    /** Lo que Bravi esta diciendo ahora. */
    val dice: String
    /** Indica si toca el saludo. */
    var saludo: Boolean
    /** Reporta un evento a la mascota. */
    fun evento(nombre: String, contexto: Map<String, Any?> = emptyMap())
    /** Dibuja la mascota con sus textos. */
    @Composable
    fun Vista(
        especie: String,
        conjunto: String,
        nombre: String,
        giro: String,
        fondo: Color,
        modifier: Modifier,
    )
}

/**
 * Las mascotas disponibles: clave y nombre visible.
 */
val MASCOTAS = listOf("bravi" to "Bravi", "bravo" to "Bravo", "ninguna" to "Ninguna")

/**
 * Especie que se dibuja para la mascota elegida; null si no hay mascota.
 */
fun especieMascota(mascota: String?): String? = when (mascota) {
    "bravo" -> "muneco"
    "ninguna" -> null
    else -> "muneca" // 'bravi' o cualquier otra clave desconocida
}

/**
 * Any key other than "bravo", including null, shows "Bravi".
 */
fun nombreMascota(mascota: String?): String = when (mascota) {
    "bravo" -> "Bravo"
    else -> "Bravi"
}

/** Qué conjunto corresponde, según el giro del salón. */
fun conjuntoMascota(giro: String?): String =
    if (giro in listOf("unas", "pestanas", "estetica", "barberia", "spa", "maquillaje")) giro!! else "natural"

/**
 * Examples: 1 gives "1 cita", 0 gives "0 citas", 3 gives "3 citas".
 */
private fun cuantas(n: Int, uno: String, muchos: String) = if (n == 1) "1 $uno" else "$n $muchos"

/** Tarjeta de inicio con la mascota; saluda una sola vez con el resumen del día. */
@Composable
fun TarjetaMascota(app: EstadoApp) {
    val mascota = app.mascota ?: return
    val usuario = app.usuario ?: return
    // "ninguna" hides the whole card, while a missing salon or mascota still draws "muneca".
    val especie = especieMascota(usuario.salon?.mascota) ?: return
    val inicio = app.inicio ?: return

    // Keyed on the salon id, so it reruns when the salon changes, but the saludo flag below keeps
    // it to one greeting per mascota object. The flag is set before sending, so a rerun during the
    // send does not greet twice.
    LaunchedEffect(usuario.salon?.id) {
        if (mascota.saludo) return@LaunchedEffect
        mascota.saludo = true
        mascota.evento("inicio", mapOf(
            "hora" to Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).hour,
            "giro" to usuario.salon?.giro,
            "citas" to cuantas(inicio.citas_hoy.size, "cita", "citas"),
            "atendidas" to cuantas(inicio.citas_hoy.count { it.estado == "atendida" }, "clienta", "clientas"),
        ))
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Row(Modifier.padding(end = Marca.espacioM), verticalAlignment = Alignment.CenterVertically) {
            mascota.Vista(
                especie = especie,
                conjunto = conjuntoMascota(usuario.salon?.giro),
                nombre = usuario.nombre.substringBefore(' '),
                giro = usuario.salon?.giro ?: "",
                fondo = MaterialTheme.colorScheme.primaryContainer,
                modifier = Modifier.size(Marca.mascotaAncho, Marca.mascotaAlto),
            )
            Column(Modifier.weight(1f)) {
                Text(
                    nombreMascota(usuario.salon?.mascota) + " te dice",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    mascota.dice.ifBlank { "Tócame y te cuento cómo va el día." },
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }
    }
}

/** Avisa a la mascota de un cobro, con el total acumulado del día. */
fun EstadoApp.mascotaCobro(total: Double) {
    mascota?.evento("cobro", mapOf(
        "total" to dinero(total),
        "hoy" to dinero((inicio?.hoy?.total ?: 0.0) + total),
        "primeroDelDia" to ((inicio?.hoy?.cobros ?: 0) == 0),
    ))
}

fun EstadoApp.mascotaCita(clienta: String?, servicio: String?, hora: String) {
    mascota?.evento("cita_nueva", mapOf(
        "clienta" to (clienta?.substringBefore(' ') ?: "tu clienta"),
        "servicio" to (servicio ?: "Cita"),
        "hora_cita" to hora,
    ))
}
