package com.galtetra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

private val DIAS = listOf(
    "lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo"
)

private val NOMBRES_METODO = mapOf(
    "efectivo" to "Efectivo", "tarjeta" to "Tarjeta",
    "transferencia" to "Transferencia", "mercadopago" to "Mercado Pago",
)

/** Notas que explican cómo se calcula el resumen. */
@Composable
private fun resumenNotas(f: Finanzas, esDueña: Boolean) {
    Nota(
        "Entró: lo que cobraste" +
            (if (f.cargos_colaboradoras > 0.0) ", más la renta o cuotas de independientes" else "") +
            ". Las propinas son de quien atiende y no cuentan."
    )
    Nota("Salió: los gastos del negocio que anotas" +
        (if (esDueña) ", más comisiones, sueldos, bonos y descuentos del equipo" else "") + ".")
    Nota(
        "Te quedó: lo que entró menos lo que salió. Cobro promedio: lo que entró " +
            "entre el número de cobros; si sube, cada clienta te deja más."
    )
}

@Composable
private fun LoQueEntro(finanzas: Finanzas, detalle: FinDetalle) {
    Seccion("Por servicio") {
        Barras(
            detalle.por_servicio.map { Triple(it.nombre, it.total, "${it.cobros}×") },
            "Sin cobros en el periodo.",
        )
        detalle.por_servicio.firstOrNull()?.let {
            Nota("Tu servicio que más deja es ${it.nombre}.")
        }
    }
    Seccion("Cómo te pagaron") {
        Barras(
            finanzas.por_metodo.map { Triple(NOMBRES_METODO[it.metodo] ?: it.metodo, it.total, null) },
            "Sin cobros en el periodo.",
        )
        if (finanzas.propinas > 0.0) {
            Nota(
                "Incluye ${dinero(finanzas.propinas)} de propinas, " +
                    "que son de quien atiende."
            )
        }
    }
    Seccion("Día por día") {
        if (detalle.por_dia.isEmpty()) {
            Nota("Sin cobros en el periodo.")
        } else {
            // Raising the peak to at least 1.0 avoids dividing by zero when every daily total is
            // 0.
            val tope = detalle.por_dia.maxOf { it.total }.coerceAtLeast(1.0)
            val color = MaterialTheme.colorScheme.primary
            Row(
                Modifier.fillMaxWidth().height(120.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                detalle.por_dia.forEach { d ->
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(
                                ((d.total / tope).toFloat()).coerceIn(0.02f, 1f)
                            )
                            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                            .background(color),
                    )
                }
            }
            // Suma lo cobrado por día de la semana; las fechas que no se pueden leer se omiten.
            val porDiaSemana = DoubleArray(7)
            detalle.por_dia.forEach {
                runCatching {
                    // isoDayNumber runs 1 (Monday) to 7 (Sunday), so subtracting 1 gives indices 0
                    // to 6 that match the order of DIAS. A date that fails to parse throws, and
                    // runCatching skips that entry.
                    val i = LocalDate.parse(it.dia).dayOfWeek.isoDayNumber - 1
                    porDiaSemana[i] = porDiaSemana[i] + it.total
                }
            }
            // Ties, and the case where every date failed to parse, resolve to the first maximum,
            // so an all-zero week reports "lunes". The array always has 7 slots, so the fallback
            // never runs.
            val mejor = porDiaSemana.indices.maxByOrNull { porDiaSemana[it] } ?: 0
            // This is a single date, while mejor is a weekday summed across the period, so the two
            // can differ.
            val mejorDia = detalle.por_dia.maxByOrNull { it.total }
            Nota(
                "Tu día más fuerte es el " + DIAS[mejor] + "." +
                    (mejorDia?.let {
                        " El mejor día del periodo fue el ${fechaCorta(it.dia)} " +
                            "con ${dinero(it.total)}."
                    } ?: "")
            )
        }
    }
}
