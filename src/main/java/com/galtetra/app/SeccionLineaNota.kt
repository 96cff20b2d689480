/*
 * Small shared layout pieces. Seccion wraps its content in a full-width card under a bold title.
 * Linea lays out a label and a bold value in one row, with an optional trailing slot. Nota prints
 * small, muted text.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * contenido is a ColumnScope extension, so callers can use column modifiers such as weight on
 * their children.
 */
@Composable
internal fun Seccion(titulo: String, contenido: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text(titulo, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Runs inside the padded Column, so each child is spaced by espacioS.
            contenido()
        }
    }
}

@Composable
internal fun Linea(
    texto: String,
    valor: String,
    fuerte: Boolean = false,
    color: Color = Color.Unspecified,
    extra: @Composable () -> Unit = {}
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Because it is weighted, the label is measured after the other children and gets only the
        // leftover width. The value and extra stay flush right, and a long label wraps instead of
        // pushing them out.
        Text(
            texto,
            modifier = Modifier.weight(1f),
            fontWeight = if (fuerte) FontWeight.Bold else FontWeight.Normal
        )
        // The value is bold whatever fuerte says, since fuerte only affects the label;
        // Color.Unspecified keeps the inherited text color.
        Text(valor, fontWeight = FontWeight.Bold, color = color)
        // This gap is always added, even when extra draws nothing.
        Spacer(modifier = Modifier.width(6.dp))
        extra()
    }
}

@Composable
internal fun Nota(texto: String) {
    // onSurfaceVariant gives a lower-contrast hint under other content.
    Text(
        texto,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
