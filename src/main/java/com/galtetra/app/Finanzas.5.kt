package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Used here, declared in other parts:
//   private fun rango(desde: String, hasta: String): String
//   private fun Seccion(s: String, contenido: @Composable ColumnScope.() -> Unit)
//   @Composable internal fun resumenTarjetas(detalle: FinDetalle, entradas: Double, salidas: Double, utilidad: Double, colorUtilidad: Color, tarjeta: ColumnScope)
//   @Composable internal fun resumenContra(detalle: FinDetalle, anterior: CifrasPeriodo, seccion: ColumnScope)
//   @Composable internal fun resumenNegocio(detalle: FinDetalle, utilidad: Double, colorUtilidad: Color, misGastos: () -> Unit, seccion: ColumnScope)
//   @Composable internal fun resumenCalculo(finanzas: Finanzas, conEquipo: Boolean, seccion: ColumnScope)

@Composable
private fun Resumen(app: EstadoApp, f: Finanzas, d: FinDetalle, conEquipo: Boolean, nuevoGasto: () -> Unit, misGastos: () -> Unit) {
    // Todo lo que sale: comisiones, sueldos, ajustes y gastos del negocio
    val salidas = f.comisiones + f.sueldos + f.ajustes + f.gastos
    // Money in counts charges to collaborators as well as service income.
    val entradas = f.ingresos + f.cargos_colaboradoras
    // Profit is read from f as given, not computed as entradas minus salidas, so "Te quedó" shows
    // f.utilidad even if the two totals differ.
    val utilidad = f.utilidad
    // The same green goes to resumenTarjetas and resumenNegocio, so profit looks alike in both.
    val verde = Color(0xFF1E8E5A)

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        // Passing the card's ColumnScope lets resumenTarjetas lay out inside this card's column.
        resumenTarjetas(d, entradas, salidas, utilidad, verde, this)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
        // Both cards take weight 1f, so each row splits evenly in two.
        Tarjeta("Entró", dinero(entradas), "${f.cobros} cobros", Modifier.weight(1f))
        Tarjeta("Salió", dinero(salidas), if (conEquipo) "gastos y equipo" else "gastos", Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
        Tarjeta("Te quedó", dinero(utilidad), "la utilidad", Modifier.weight(1f))
        Tarjeta("Cobro promedio", dinero(d.actual.ticket_promedio), "por servicio", Modifier.weight(1f))
    }
    OutlinedButton(nuevoGasto, Modifier.fillMaxWidth()) {
        Text("Nuevo gasto")
    }
    val anterior = d.anterior
    // The header shows the previous period's range being compared against.
    Seccion("Contra " + rango(anterior.desde, anterior.hasta)) {
        resumenContra(d, anterior, this)
    }
    Seccion("Tu negocio y tu casa") {
        resumenNegocio(d, utilidad, verde, misGastos, this)
    }
    Seccion("¿Cómo se calcula?") {
        resumenCalculo(f, conEquipo, this)
    }
}
