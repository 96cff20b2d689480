package com.galtetra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.Triple
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Bar chart: lists each labelled amount as a row with a proportional bar,
// or shows a message when the list is empty.
@Composable
private fun Barras(filas: List<Triple<String, Double, String?>>, vacio: String) {
    // The early return is required because maxOf throws on an empty list.
    if (filas.isEmpty()) {
        Text(vacio, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        return
    }
    // The floor of 1.0 keeps the division below from ever dividing by zero. If every amount is
    // zero or negative, bars scale against 1.0 instead of the largest amount.
    val max = filas.maxOf { it.second }.coerceAtLeast(1.0)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        filas.forEach { (label, valor, sub) ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // The secondary label appears only when it is non-null.
                    sub?.let { Text(it, modifier = Modifier.padding(end = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                    Text(dinero(valor), fontWeight = FontWeight.Bold)
                }
                Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
                    // Each bar's width is its amount over the largest. For example, 50 against 200
                    // fills 0.25. Clamping keeps zero or negative amounts as a visible 2% sliver
                    // and never lets a bar exceed its track.
                    Box(
                        Modifier.fillMaxWidth((valor / max).toFloat().coerceIn(0.02f, 1f)).fillMaxHeight()
                            .clip(RoundedCornerShape(99.dp)).background(MaterialTheme.colorScheme.primary),
                    )
                }
            }
        }
    }
}
