package com.galtetra.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler

// ---------------------------------------------------------------------------
// MODELO
// ---------------------------------------------------------------------------
data class VideoLeccion(
    val id: String,
    val titulo: String,
    val descripcion: String,
    val url: String,
    val duracion: String
)

data class ArchivoLeccion(
    val titulo: String,
    val url: String,
    val tipo: String
)

data class Quiz(
    val pregunta: String,
    val opciones: List<String>,
    val correcta: Int
)

data class Leccion(
    val id: Int,
    val titulo: String,
    val resumen: String,
    val video: VideoLeccion?,
    val archivo: ArchivoLeccion?,
    val enlace: String?,
    val quiz: List<Quiz>,
    val duracion: String,
    val orden: Int,
    val contenidoLessonID: String,
    val icono: ImageVector = Icons.Default.CheckCircle
)

data class CursoDetalle(
    val id: String,
    val titulo: String,
    val categoria: String,
    val duracion: String,
    val descripcion: String,
    val lecciones: List<Leccion>
)

data class CursoResumen(val id: String, val titulo: String, val categoria: String, val duracion: String)

// ---------------------------------------------------------------------------
// UTILIDADES DE ESTADO
// ---------------------------------------------------------------------------
private fun MutableState<Long>.asLong() = value
private fun MutableState<Long>.set(v: Long) { value = v }

// ---------------------------------------------------------------------------
// VISTA DE LECCIÓN
// ---------------------------------------------------------------------------
// Only continuous playback (jumps under 2 s) is counted. Completion is reported at 90 % of the
// video or near its end; otherwise progress is reported every 30 s of watched time.
private fun onVideoTick(
    registrado: Boolean,
    registrarProgreso: (Leccion, Boolean, Int) -> Unit,
    leccion: Leccion,
    posicion: MutableState<Long>,
    ultimo: MutableState<Long>,
    acumulado: MutableState<Long>,
    ms: Long, total: Long
) {
    val lastMs = ultimo.asLong()
    // Seeks and backward jumps add nothing, so skipping ahead cannot inflate watched time; a step
    // from 10000 to 11500 ms counts fully.
    if (ms > lastMs && ms - lastMs < 2000L) { posicion.set(posicion.asLong() + (ms - lastMs)); acumulado.set(acumulado.asLong() + (ms - lastMs)) }
    // Updated on every tick, even after a jump, so the next step is measured from the new
    // position.
    ultimo.set(ms)
    // With total 600000 ms, completion fires once posicion reaches 540000 ms or ms reaches 599000,
    // sending watched time in whole seconds; a total of 0 never completes.
    if (!registrado && total > 0L && (posicion.asLong() >= total * 9 / 10 || ms >= total - 1000)) registrarProgreso(leccion, true, (posicion.asLong() / 1000).toInt())
    else if (acumulado.asLong() >= 30000L) { registrarProgreso(leccion, false, 30); acumulado.set(0L) }
}

// Opening failures are ignored; the lesson is marked as completed either way.
private fun abrirVideo(
    registrarProgreso: (Leccion, Boolean, Int) -> Unit,
    leccion: Leccion,
    uriHandler: UriHandler,
    video: VideoLeccion
) {
    runCatching { uriHandler.openUri(video.url) }
    // Playback outside the app gives no position, so zero seconds are reported.
    registrarProgreso(leccion, true, 0)
}

private fun abrirArchivo(
    registrarProgreso: (Leccion, Boolean, Int) -> Unit,
    leccion: Leccion,
    uriHandler: UriHandler
) {
    // The !! sits inside runCatching, so a null archivo is swallowed like an opening failure and
    // completion is still recorded.
    runCatching { uriHandler.openUri(leccion.archivo!!.url) }
    registrarProgreso(leccion, true, 0)
}

private fun abrirEnlace(
    registrarProgreso: (Leccion, Boolean, Int) -> Unit,
    leccion: Leccion,
    uriHandler: UriHandler
) {
    // The !! sits inside runCatching, so a null enlace is swallowed and completion is still
    // recorded.
    runCatching { uriHandler.openUri(leccion.enlace!!) }
    registrarProgreso(leccion, true, 0)
}
