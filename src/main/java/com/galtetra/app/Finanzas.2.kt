package com.galtetra.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

private val MESES = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
private val DIAS = listOf("lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo")

private val NOMBRES_METODO = mapOf(
    "efectivo" to "Efectivo", "tarjeta" to "Tarjeta",
    "transferencia" to "Transferencia", "mercadopago" to "Mercado Pago",
)

private fun hoyLocal(): LocalDate = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

/** Fecha ISO como "día mes"; si no se puede leer, devuelve el texto tal cual. */
private fun fechaCorta(iso: String): String {
    val d = runCatching { LocalDate.parse(iso) }.getOrElse { return iso }
    return "${d.dayOfMonth} ${MESES[d.monthNumber - 1]}"
}

private fun rango(desde: String, hasta: String): String {
    val d = fechaCorta(desde)
    // A one-day range reads as a single date.
    return if (desde == hasta) "el $d" else "del $d al ${fechaCorta(hasta)}"
}

/**
 * Returns null when the earlier value is zero or negative, so no percentage is shown instead of
 * dividing by zero. Example: 150 against 100 gives 50, and 90 against 120 gives -25.
 */
private fun cambioPct(hoy: Double, antes: Double): Int? =
    if (antes > 0) ((hoy - antes) / antes * 100).roundToInt() else null

private fun periodos(): List<PeriodoFin> {
    val hoy = hoyLocal()
    val inicioMes = LocalDate(hoy.year, hoy.monthNumber, 1)
    val inicioMesPasado = inicioMes.minus(1, DateTimeUnit.MONTH)
    return listOf(
        PeriodoFin("Este mes", inicioMes.toString(), hoy.toString()),
        PeriodoFin("Mes pasado", inicioMesPasado.toString(),
            inicioMes.minus(1, DateTimeUnit.DAY).toString()),
        PeriodoFin("Últimos 7 días", hoy.minus(6, DateTimeUnit.DAY).toString(), hoy.toString()),
        PeriodoFin("Este año", LocalDate(hoy.year, 1, 1).toString(), hoy.toString()),
    )
}

@Composable
private fun SelectorPeriodo(actual: PeriodoFin, elegir: (PeriodoFin) -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Marca.espacioM),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        periodos().forEach { p ->
            FilterChip(
                selected = p.nombre == actual.nombre,
                onClick = { elegir(p) },
                label = { Text(p.nombre) },
            )
        }
    }
}

/** Flecha de variación. [subirEsBueno] invierte el color. */
@Composable
private fun Cambio(pct: Int?, subirEsBueno: Boolean = true) {
    if (pct == null) return
    // A zero change counts as good, but it is drawn in the neutral color below.
    val bueno = pct == 0 || (pct > 0) == subirEsBueno
    val texto = when {
        pct > 0 -> "▲ ${pct}%"
        pct < 0 -> "▼ ${abs(pct)}%"
        else -> "= 0%"
    }
    Text(
        texto,
        color = when {
            pct == 0 -> MaterialTheme.colorScheme.onSurfaceVariant
            bueno -> Color(0xFF1E8E5A)
            else -> MaterialTheme.colorScheme.error
        },
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
    )
}
