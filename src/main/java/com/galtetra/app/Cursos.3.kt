package com.galtetra.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Tarjeta de curso. [destacada] la resalta con el color del contenedor primario y oculta la descripción. */
@Composable
private fun TarjetaCurso(resumen: CursoResumen, destacada: Boolean = false, abrir: () -> Unit) {
    val mod = Modifier
        .fillMaxWidth()
        .clickable(onClickLabel = "Abrir curso") { abrir() }
    val colores = if (destacada)
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    else CardDefaults.cardColors()

    Card(modifier = mod, colors = colores) {
        Column(
            modifier = Modifier.padding(Marca.espacioM),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(resumen.titulo, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // Blank descriptions are skipped so spacedBy does not leave an empty gap.
            if (!destacada && resumen.descripcion.isNotBlank()) {
                Text(resumen.descripcion, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the bar whatever width the label leaves.
                BarraAvance(resumen.porcentaje, Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                Text(
                    when {
                        // Order matters: a certificate outranks 100%, and 100% outranks the lesson
                        // count, so a finished course with a certificate shows only "🎓
                        // Constancia".
                        resumen.constancia != null -> "🎓 Constancia"
                        resumen.porcentaje == 100 -> "¡Completo!"
                        resumen.hechas > 0 -> "${resumen.hechas} de ${resumen.lecciones}"
                        else -> "${resumen.lecciones} lecciones"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/** Barrita de progreso simple, sin animaciones. */
@Composable
private fun BarraAvance(porcentaje: Int, modifier: Modifier = Modifier) {
    // Theme colors are read here because the Canvas draw lambda is not composable and cannot read
    // MaterialTheme.
    val color = MaterialTheme.colorScheme.primary
    val pista = MaterialTheme.colorScheme.surfaceVariant
    Canvas(
        modifier = modifier
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
    ) {
        // The track is drawn first so the fill paints over its left part.
        drawRect(pista, size = Size(size.width, size.height))
        // The fill width scales with the percentage, e.g. 45 on a 200px-wide bar gives 90px.
        drawRect(color, size = Size(size.width * porcentaje / 100f, size.height))
    }
}
