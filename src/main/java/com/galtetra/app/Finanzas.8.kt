package com.galtetra.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Expenses tab of the business finances screen: the total spent, the spending per
// category, and the list of noted expenses, each with a button to delete it.
@Composable
private fun GastosNegocioTab(
    finanzas: Finanzas,
    gastos: List<GastoNegocio>,
    nuevo: () -> Unit,
    borrar: (Int) -> Unit
) {
    Button(
        onClick = nuevo,
        modifier = Modifier.fillMaxWidth().height(48.dp)
    ) {
        // No content description, since the button's text already labels it.
        Icon(Icons.Filled.Add, null)
        Spacer(Modifier.width(6.dp))
        Text("Anotar un gasto")
    }
    Seccion("En qué se fue: ${finanzas.gastos.dinero()}") {
        Barras(
            finanzas.gastos_por_categoria.map { Triple(it.categoria, it.total, null) },
            "Sin gastos en el periodo. Anota la renta del local, la luz, tu material y la publicidad para saber cuánto te queda de verdad."
        )
        // Estimated supplies cost appears only as a separate note, not as a bar, and is hidden
        // when zero or negative.
        if (finanzas.insumos_estimados > 0) {
            Nota(
                "Además, el material que usaste en los servicios cuesta aprox. ${finanzas.insumos_estimados.dinero()}."
            )
        }
        Nota("¿Es de tu casa? Anótalo en Mis gastos para no mezclarlo con el negocio.")
    }
    // With no expenses the whole section is left out instead of showing an empty header.
    if (gastos.isNotEmpty()) {
        Seccion("Gastos anotados") {
            gastos.forEach { gasto ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f takes the leftover width, pushing the amount and delete button to
                    // the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(gasto.concepto, fontWeight = FontWeight.SemiBold)
                        Nota("${fechaCorta(gasto.fecha)} · ${gasto.categoria}")
                    }
                    Text(gasto.monto.dinero(), fontWeight = FontWeight.Bold)
                    // Passes the expense's id rather than its position, so the right record is
                    // deleted even if the list is reordered or filtered.
                    IconButton(onClick = { borrar(gasto.id) }) {
                        Icon(Icons.Filled.Delete, "Borrar gasto")
                    }
                }
            }
        }
    }
}
