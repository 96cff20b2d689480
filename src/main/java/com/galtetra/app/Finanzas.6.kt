package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
private fun Resumen(detalle: FinDetalle, periodo: CifrasPeriodo, alMisGastos: () -> Unit) {
    val ingresos = detalle.actual.ingresos
    val gastos = detalle.actual.gastos
    val resultado = ingresos - gastos
    val colorNormal = Color.Unspecified

    Card {
        Column(
            Modifier.padding(Marca.espacioM),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Cuánto entró, cuánto salió y lo que quedó en el periodo.
            Text(
                "${rango(detalle.actual.desde, detalle.actual.hasta)
                    .replaceFirstChar { it.uppercase() }} entraron ${dinero(ingresos)} y salieron ${dinero(gastos)}.",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                if (resultado >= 0) "A tu negocio le quedaron ${dinero(resultado)}."
                else "Te faltaron ${dinero(-resultado)}.",
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold,
                color = if (resultado < 0) MaterialTheme.colorScheme.error else colorNormal,
            )
            // When ingresos is 0, tasa is set to 0 because 0/0 gives NaN and roundToInt would
            // throw. Example: 2000 in and 1500 out leaves 500, so tasa is 25.
            val tasa = if (ingresos > 0)
                (resultado / ingresos * 100).roundToInt() else 0
            Text(
                when {
                    resultado > 0 -> "Vas bien: por cada $100 que entraron te quedaron $${tasa}."
                    // Only an exact 0.0 reaches this branch; any small leftover of either sign
                    // goes to the other two.
                    resultado == 0.0 -> "Quedaste tablas: lo que entró alcanzó justo para lo que salió."
                    else -> "Ojo: salió más de lo que entró. Revisa en Gastos en qué se fue."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    Seccion("Contra el periodo anterior") {
        Linea(
            "Cobrado en caja", dinero(detalle.actual.ingresos),
            cambioSlot = { Cambio(cambioPct(detalle.actual.ingresos, periodo.ingresos)) },
        )
        Linea("Cobros", detalle.actual.cobros.toString(),
            cambioSlot = { Cambio(cambioPct(detalle.actual.cobros.toDouble(), periodo.cobros.toDouble())) })
        Linea("Gastos del negocio", dinero(detalle.actual.gastos),
            cambioSlot = { Cambio(cambioPct(detalle.actual.gastos, periodo.gastos), false) })
        Nota(when {
            detalle.actual.ingresos > periodo.ingresos ->
                "Entró más que en el periodo anterior (${dinero(periodo.ingresos)})."
            detalle.actual.ingresos < periodo.ingresos ->
                "Entró menos que en el periodo anterior (${dinero(periodo.ingresos)}): mira en «Lo que entró» qué servicios bajaron."
            else -> "Entró lo mismo que en el periodo anterior."
        })
    }

    Seccion("Lo que te quedó a ti") {
        val misGastos = detalle.mis_gastos
        // Only null shows the note; a zero amount still shows the breakdown.
        if (misGastos == null) {
            Nota("Muy pronto: en Mis gastos anotas tus gastos personales (renta de tu casa, comida, escuela) y aquí ves cuánto te sobra de verdad.")
        } else {
            Linea("Tu negocio te dejó", dinero(resultado))
            // The amount is printed positive with a minus sign in front, since it is subtracted
            // below.
            Linea("Tus gastos personales", "\u2212 ${dinero(misGastos)}")
            HorizontalDivider()
            // Lo que deja el negocio menos los gastos personales.
            val restante = resultado - misGastos
            // Zero counts as money left over. Example: 500 from the business minus 700 personal
            // gives −200, shown as "Te faltaron" 200.
            val etiqueta = if (restante >= 0) "Te sobraron" else "Te faltaron"
            val monto = dinero(abs(restante))
            Linea(
                etiqueta, monto, true,
                if (restante < 0) MaterialTheme.colorScheme.error else colorNormal,
            )
            TextButton(onClick = alMisGastos) {
                // Zero or less is treated as nothing recorded yet.
                Text(if (misGastos > 0) "Ver Mis gastos" else "Anotar mis gastos personales")
            }
        }
    }
}
