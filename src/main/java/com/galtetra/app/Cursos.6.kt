package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun VistaLeccion(
    app: EstadoApp,
    detalle: CursoDetalle,
    leccion: Leccion,
    vista: Boolean,
    alActualizar: (Leccion, Boolean, Int) -> Unit,
    irALeccion: (Leccion) -> Unit,
    volver: () -> Unit
) {
    val uriHandler = LocalUriHandler.current
    // Siguiente lección respetando el orden de unidades.
    val todas = detalle.unidades.flatMap { it.lecciones }
    // indexOf returns -1 when the lesson is not in the list, so this then yields the first lesson.
    // On the last lesson the index is past the end and the result is null. With 5 lessons and the
    // current one at index 4, it looks up index 5, gets null and shows "Volver al curso".
    val siguiente = todas.getOrNull(todas.indexOf(leccion) + 1)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Titulo(leccion.titulo, detalle.curso.titulo, volver)
        Column(
            modifier = Modifier.padding(horizontal = Marca.espacioM),
            verticalArrangement = Arrangement.spacedBy(Marca.espacioS),
            horizontalAlignment = Alignment.Start
        ) {
            val video = leccion.video
            // Only the first matching branch renders, in the order video, text, file, link. A
            // lesson with none of these shows no content here.
            when {
                // Reproductor embebido cuando la plataforma lo ofrece.
                video != null && app.reproductor != null -> {
                    // Keying on the lesson id drops the remembered state when moving to another
                    // lesson. Without it, position and duration from the previous video would
                    // carry over into the new one.
                    key(leccion.id) {
                        // Estado local de UI (posición/duración) del reproductor.
                        var posicion by remember { mutableStateOf(0L) }
                        var duracion by remember { mutableStateOf(0L) }
                        var buffer by remember { mutableStateOf(0L) }
                        // The last callback marks the lesson as viewed only if it is not already,
                        // so replaying a watched video does not send another update.
                        app.reproductor.Video(
                            video,
                            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)),
                            { pos, dur -> posicion = pos; duracion = dur; buffer = 0L },
                            { if (!vista) alActualizar(leccion, true, 0) }
                        )
                    }
                }
                // The lesson is marked as viewed as soon as the browser is opened, since playback
                // there cannot be observed.
                video != null -> {
                    // Sin reproductor embebido: abrir el video en el navegador.
                    Button(
                        onClick = { uriHandler.openUri(video.reproduccion); alActualizar(leccion, true, 0) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Abrir video") }
                }
                leccion.texto != null -> Card(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        leccion.texto,
                        modifier = Modifier.padding(Marca.espacioM),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                leccion.archivo != null -> Button(
                    onClick = { uriHandler.openUri(leccion.archivo.url); alActualizar(leccion, true, 0) },
                    modifier = Modifier.fillMaxWidth().height(52.dp)
                ) {
                    Icon(Icons.Filled.Download, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Descargar ${leccion.archivo.nombre}")
                }
                leccion.enlace != null -> Button(
                    onClick = { uriHandler.openUri(leccion.enlace); alActualizar(leccion, true, 0) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Filled.OpenInNew, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Abrir enlace")
                }
            }

            leccion.notas?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // The manual button appears only for text lessons. Video lessons are marked by
            // playback or opening, and the button is disabled once the lesson is viewed.
            if (leccion.video == null && leccion.texto != null) {
                OutlinedButton(
                    onClick = { alActualizar(leccion, true, 0) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !vista
                ) { Text(if (vista) "✓ Vista" else "Marcar como vista") }
            }

            // The completion label is shown only for video lessons, which have no manual button.
            if (vista && leccion.video != null) {
                Text(
                    "✓ Lección completada",
                    color = Color(0xFF1E8E5A),
                    fontWeight = FontWeight.Bold
                )
            }

            if (siguiente != null) {
                Button(
                    onClick = { irALeccion(siguiente) },
                    modifier = Modifier.fillMaxWidth().height(52.dp)
                ) {
                    // A single line with ellipsis keeps long titles inside the fixed 52dp height.
                    Text("Siguiente: ${siguiente.titulo}", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else {
                OutlinedButton(onClick = volver, modifier = Modifier.fillMaxWidth()) {
                    Text("Volver al curso")
                }
            }
            Spacer(Modifier.height(Marca.espacioL))
        }
    }
}
