package com.galtetra.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// --- Pestaña Equipo --------------------------------------------------------

@Composable
private fun EquipoTab(finanzas: Finanzas, onPagar: (FinColab) -> Unit) {
    Text("Por pagar al equipo: ${dinero(finanzas.por_pagar_colaboradores)}",
        fontWeight = FontWeight.SemiBold)
    Nota("Saldo acumulado a hoy: lo que le toca a cada quien menos lo ya pagado.")
    // The line appears only when the amount is positive, so zero or negative totals show nothing.
    if (finanzas.por_cobrar_colaboradores > 0) {
        Text("Por cobrar a independientes: " +
            dinero(finanzas.por_cobrar_colaboradores),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold)
    }
    // Shown only for a positive total, so that money is not read as salon income.
    if (finanzas.cobrado_directo > 0) {
        Nota("Las independientes cobraron directo ${dinero(finanzas.cobrado_directo)}: es de ellas, no del salón.")
    }
    for (colab in finanzas.colaboradores) {
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(Marca.espacioM), verticalAlignment = Alignment.CenterVertically) {
                Avatar(colab.foto, colab.nombre, 36.dp)
                Spacer(Modifier.width(Marca.espacioS))
                // Weight 1f gives the name column the leftover width, which keeps the balance
                // column at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(colab.nombre, fontWeight = FontWeight.SemiBold)
                    // The adjustment suffix is added only when ajustes is not exactly 0.0. Its
                    // sign picks the label and abs() drops the minus, so -150.0 shows " · desc. "
                    // followed by dinero(150.0).
                    Nota(
                        "Le toca ${dinero(colab.devengado)} · pagado ${dinero(colab.pagado)}" +
                        if (colab.ajustes == 0.0) "" else
                            " · ${if (colab.ajustes < 0) "desc." else "bono"} " +
                            dinero(abs(colab.ajustes))
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // A negative balance means the collaborator owes the salon
                    Text(
                        if (colab.saldo < 0) "Te debe ${dinero(-colab.saldo)}"
                        else dinero(colab.saldo),
                        fontWeight = FontWeight.ExtraBold,
                        color = if (colab.saldo < 0) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurface
                    )
                    TextButton({ onPagar(colab) }) { Text("Pagar") }
                }
            }
        }
    }
}
