/*
 * Builds the item lambda for a lazy list of clients, where each call reads items[i], so the index
 * must be in range. The whole card is clickable. Its ClientaClickAction is remembered with estado
 * and the client as keys, so a new action is built only when one of them changes. Inside the card,
 * a row lays out the photo, the text and the chevron.
 */
package com.galtetra.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

// Row content for each client in the lazy client list.
internal fun clientaItemContent(
    items: List<Clienta>,
    estado: EstadoApp,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val c = items[i]
    Card(
        modifier = Modifier.fillMaxWidth().clickable(
            onClick = remember(estado, c) { ClientaClickAction(estado, c) }
        )
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // c.foto is loaded asynchronously, with the name as its description, and cropping
            // before the circle clip fills the 56 dp circle whatever the image's shape.
            AsyncImage(
                c.foto, c.nombre, modifier = Modifier.size(56.dp).clip(
                    shape = CircleShape
                ), contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives this column all the width the photo, spacer and chevron leave, so
            // long text wraps inside it and the chevron stays in place.
            Column(modifier = Modifier.weight(1.toFloat())) {
                Text(
                    text = c.nombre,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(4.dp))
                // A missing phone falls back to the literal label: with telefono null, the text
                // begins Sin teléfono · followed by what plural returns for the visit count.
                Text(
                    text = (c.telefono ?: "Sin teléfono").plus(" · ").plus(plural(c.visitas, "visita")),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = "Abrir ficha",
                tint = MaterialTheme.colorScheme.outline,
                modifier = Modifier.size(26.dp)
            )
        }
    }
}
