/*
 * Renders the course section as three nested screens chosen by state: a course catalogue, one
 * course's units and lessons, and a single lesson. PantallaCursos reads app.cursoAbierto and hands
 * off to PantallaCurso, which shows VistaLeccion while a lesson is selected, so only one screen is
 * composed at a time. Completed lessons are tracked as a set of lesson ids inside PantallaCurso,
 * seeded from each lesson's completada flag. Completions in the lesson view go back through one
 * callback, which calls the API and adds the id on success. Video lessons count only continuous
 * playback, through onVideoTick, to decide when to report progress or completion.
 */
package com.galtetra.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Draws a rounded progress bar: a track in the surface variant colour with a primary-coloured fill
 * whose width is a fraction of the track.
 */
@Composable
private fun BarraAvance(pct: Int, modifier: Modifier = Modifier) {
    Box(modifier.height(8.dp).clip(RoundedCornerShape(99.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant)) {
        // The percentage is clamped before scaling, so 150 gives a full bar and -5 an empty one;
        // 42 becomes a fill fraction of 0.42.
        Box(Modifier.fillMaxWidth(pct.coerceIn(0, 100) / 100f).fillMaxHeight()
            .clip(RoundedCornerShape(99.dp)).background(MaterialTheme.colorScheme.primary))
    }
}

/**
 * Lists the user's courses, or shows the open course instead when app.cursoAbierto is set.
 */
@Composable
fun PantallaCursos(app: EstadoApp) {
    val abierto = app.cursoAbierto
    // Returning here means none of the catalogue state below is remembered while a course is open,
    // so closing it rebuilds the list and runs the load effect again.
    if (abierto != null) {
        PantallaCurso(app, abierto)
        return
    }
    // Starts from app.cursosPrueba, so with test courses the list shows at once; otherwise null
    // means still loading.
    var cursos by remember { mutableStateOf<List<CursoResumen>?>(app.cursosPrueba) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set when the server answers that courses are not ready yet; it takes priority over both the
    // list and the error.
    var pronto by remember { mutableStateOf(false) }
    // Los cursos de prueba evitan la llamada al servidor.
    LaunchedEffect(Unit) {
        // With test courses the request is skipped entirely and cursos keeps its initial value.
        if (app.cursosPrueba != null) return@LaunchedEffect
        try {
            cursos = app.api.cursos()
        } catch (e: Throwable) {
            // Only an ErrorApi with code cursos_pronto switches to the waiting message. Every
            // other failure becomes a readable message and leaves cursos null, so the loading view
            // gets the error.
            if (e is ErrorApi && e.codigo == "cursos_pronto") pronto = true
            else error = mensajeDeError(e)
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    ) {
        // The back action clears app.subMas rather than cursoAbierto, leaving this section
        // altogether.
        Titulo(
            "Mis cursos",
            "Bravas Academy, gratis con tu cuenta. Tu avance se guarda solo.",
            volver = { app.subMas = null }
        )
        if (pronto) {
            Text(
                "Estamos conectando tus cursos. Muy pronto los ves aquí.",
                Modifier.padding(Marca.espacioM)
            )
        } else {
            val lista = cursos
            // Cargando receives error, which stays null until the request fails.
            if (lista == null) {
                Cargando(error)
            } else {
                Column(
                    Modifier.padding(Marca.espacioM),
                    verticalArrangement = Arrangement.spacedBy(Marca.espacioS),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Courses that are started but not finished, e.g. hechas 3 with porcentaje 40.
                    // Such a course appears here highlighted and again under its category below.
                    val enCurso = lista.filter { it.hechas > 0 && it.porcentaje < 100 }
                    if (enCurso.isNotEmpty()) {
                        Text(
                            "Sigue donde te quedaste",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        enCurso.forEach { c ->
                            TarjetaCurso(c, destacada = true) {
                                // Opening a course also clears any lesson left open from before.
                                app.cursoAbierto = c.id
                                app.leccionAbierta = null
                            }
                        }
                    }
                    // groupBy keeps categories in the order they first appear in the list; the
                    // inner lista shadows the full list within this block.
                    lista.groupBy { it.categoria }.forEach { (categoria, lista) ->
                        Text(
                            categoria,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = Marca.espacioS)
                        )
                        lista.forEach { c ->
                            TarjetaCurso(c) {
                                app.cursoAbierto = c.id
                                app.leccionAbierta = null
                            }
                        }
                    }
                    Spacer(Modifier.height(Marca.espacioL))
                }
            }
        }
    }
}

/** Tarjeta de curso. [destacada] la resalta con el color del contenedor primario y oculta la descripción. */
@Composable
private fun TarjetaCurso(resumen: CursoResumen, destacada: Boolean = false, abrir: () -> Unit) {
    // The whole card is the click target, with an accessibility label for the action.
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
            // Highlighted cards skip the description; otherwise a non-blank one is cut to two
            // lines with an ellipsis.
            if (!destacada && resumen.descripcion.isNotBlank()) {
                Text(resumen.descripcion, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                BarraAvance(resumen.porcentaje, Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                // The label takes the first case that holds: a certificate beats a 100% course,
                // which beats partial progress. For example, constancia null, porcentaje 30,
                // hechas 3 and lecciones 10 show "3 de 10", while no progress at all shows the
                // lesson count.
                Text(
                    when {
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

// ------------------------------------------------------------------
// Curso (lista de unidades + lección)
// ------------------------------------------------------------------

@Composable
fun PantallaCurso(estado: EstadoApp, id: Int) {
    // Keyed on id so switching courses resets the detail. Test data is used only when its course
    // id matches; otherwise this stays null until the request below returns.
    var detalle by remember(id) { mutableStateOf(estado.cursoPrueba?.takeIf { it.curso.id == id }) }
    // Unlike the other state here, this is not keyed on id.
    var error by remember { mutableStateOf<String?>(null) }
    // The lesson being viewed; while it is non-null, the lesson view replaces the course list.
    var leccionSel by remember(id) { mutableStateOf<Leccion?>(null) }
    // Ids of lessons counted as done on this screen. Progress, icons and the next-lesson button
    // all read this set rather than each lesson's completada flag.
    var hechas by remember(id) { mutableStateOf<Set<Int>>(emptySet()) }
    val scope = rememberCoroutineScope()

    // Runs again whenever id changes. When the detail is already present (test data), it only
    // seeds hechas from the completada flags. Otherwise it fetches the course, seeds hechas from
    // the response and stores a readable message on failure.
    LaunchedEffect(id) {
        val actual = detalle
        if (actual != null) { hechas = actual.unidades.flatMap { it.lecciones }.filter { it.completada }.map { it.id }.toSet(); return@LaunchedEffect }
        runCatching { estado.api.curso(id) }
            .onSuccess { d -> detalle = d; hechas = d.unidades.flatMap { it.lecciones }.filter { it.completada }.map { it.id }.toSet() }
            .onFailure { error = mensajeDeError(it) }
    }

    val uriHandler = LocalUriHandler.current
    // The callback passed to abrirAcademy stores any message in error, which the summary card
    // displays.
    val abrirAcademy: () -> Unit = { scope.launch { abrirAcademy(estado, uriHandler) { error = it } } }
    // Marca una lección como completada y mantiene las demás
    val seleccionar: (Leccion, Boolean, Int) -> Unit = { lec, habilitado, retos ->
        if (!lec.completada && habilitado) {
            // Only lessons not flagged completada and with habilitado true reach the API. Every
            // call from the lesson view passes true, with retos carrying the seconds watched or 0.
            scope.launch {
                val r = runCatching { estado.api.avanceLeccion(lec.id, AvanceLeccion(true, retos)) }
                // On failure nothing changes and no message is shown, so the lesson stays pending
                // and can be reported again.
                if (r.isSuccess) {
                    hechas = hechas + lec.id
                    // Lessons worth points announce the XP, e.g. puntos 15 shows "+15 XP";
                    // zero-point lessons get a plain notice. The session refresh after it also
                    // runs only on success.
                    estado.avisar(if (lec.puntos > 0) "+${lec.puntos} XP" else "Lección lista")
                    estado.refrescarSesion()
                }
            }
        }
    }

    val lec = leccionSel
    val d = detalle
    // Both the selection and the loaded detail are needed. The lesson counts as seen when its id
    // is in hechas, and the three lambdas let the lesson view report progress, jump to another
    // lesson or return to this list.
    if (lec != null && d != null) {
        VistaLeccion(
            estado, d, lec, lec.id in hechas,
            seleccionar,
            { leccionSel = it },
            { leccionSel = null },
        )
        return
    }

    val d2 = d

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    ) {
        // Until the detail arrives, the title falls back to "Curso" with no subtitle. Going back
        // clears estado.cursoAbierto, which returns to the catalogue.
        Titulo(d2?.curso?.titulo ?: "Curso", d2?.curso?.categoria, { estado.cursoAbierto = null })

        if (d2 != null) {
            // All lessons in unit order, used for the totals and for choosing the next lesson to
            // suggest.
            val totales = d2.unidades.flatMap { it.lecciones }
            val total = totales.size
            val hechasN = hechas.size
            // Integer percentage rounded down, e.g. 7 of 12 gives 700 / 12 = 58. An empty course
            // shows 0 instead of dividing by zero.
            val pct = if (total == 0) 0 else hechasN * 100 / total

            Column(
                Modifier.padding(horizontal = Marca.espacioM),
                verticalArrangement = Arrangement.spacedBy(Marca.espacioS),
            ) {
                // Panel de avance
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BarraAvance(pct, Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    Text("$hechasN de $total · $pct%", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                }
                (totales.firstOrNull { it.id !in hechas && it.de_tu_giro != false }
                    ?: totales.firstOrNull { it.id !in hechas })
                    ?.let { lecPend ->
                        Button(
                            onClick = { leccionSel = lecPend },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                        ) {
                            // lecPend is the first lesson not in hechas whose de_tu_giro is not
                            // false, falling back to the first pending lesson of any kind. When
                            // every lesson is done, no button appears. The label says Empezar only
                            // while nothing is done.
                            Text(
                                if (hechas.isEmpty()) "Empezar: ${lecPend.titulo}" else "Continuar: ${lecPend.titulo}",
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                d2.unidades.forEach { u ->
                    Text(
                        u.titulo, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = Marca.espacioS),
                    )
                    Card(Modifier.fillMaxWidth()) {
                        // Dividers go between rows, never above the first one.
                        u.lecciones.forEachIndexed { i, lec ->
                            if (i > 0) HorizontalDivider()
                            Row(
                                Modifier.fillMaxWidth().clickable { leccionSel = lec }
                                    .padding(horizontal = Marca.espacioM, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Done lessons get a green circle with a check. Others show an
                                // icon by tipo, and any tipo other than video or archivo uses the
                                // article icon.
                                val c = lec.id in hechas
                                Box(
                                    Modifier.size(28.dp).clip(CircleShape)
                                        .background(if (c) Color(0xFF1E8E5A) else MaterialTheme.colorScheme.surfaceVariant),
                                    Alignment.Center,
                                ) {
                                    Icon(
                                        if (c) Icons.Filled.Check
                                        else when (lec.tipo) {
                                            "video" -> Icons.Filled.PlayArrow
                                            "archivo" -> Icons.Filled.Download
                                            else -> Icons.Filled.Article
                                        },
                                        null, Modifier.size(16.dp),
                                        tint = if (c) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                Spacer(Modifier.width(12.dp))
                                Text(lec.titulo, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                                // The chip appears only when de_tu_giro is exactly true; null and
                                // false both hide it.
                                if (lec.de_tu_giro == true) {
                                    AssistChip(onClick = { }, label = { Text("De tu giro") })
                                }
                            }
                        }
                    }
                }
                // Resumen del curso y acceso a la Academy
                Card(Modifier.fillMaxWidth().padding(top = Marca.espacioS)) {
                    Column(
                        Modifier.padding(Marca.espacioM),
                        verticalArrangement = Arrangement.spacedBy(Marca.espacioS),
                    ) {
                        Text(d2.curso.titulo, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        // The same counts as the progress panel, repeated in the summary card.
                        Text("${hechas.size} de ${totales.size} lecciones completadas", style = MaterialTheme.typography.bodyMedium)
                        // Shows failures from opening the Academy as well as a failed course
                        // request.
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        Button(onClick = abrirAcademy, modifier = Modifier.fillMaxWidth()) { Text("Abrir Academy") }
                    }
                }
                Spacer(Modifier.height(Marca.espacioL))
            }
        } else {
            Cargando(error)
        }
    }
}

/**
 * Shows one lesson's content, a completion control suited to its kind, and a button to the next
 * lesson in unit order. It holds no completion state of its own: vista comes from the caller, and
 * completions go out through alActualizar, which updates the caller's set and recomposes this view
 * with vista true.
 */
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
    // The next lesson is the one after this in the flattened list, and the last lesson yields
    // null. indexOf returns -1 when leccion is not found, which makes siguiente the first lesson.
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
            // Only the first matching branch renders, so a lesson with both a video and text shows
            // just the video. A lesson with none of these shows no content here.
            val video = leccion.video
            when {
                // Reproductor embebido cuando la plataforma lo ofrece.
                video != null && app.reproductor != null -> {
                    // key restarts the remembered counters for each lesson id, so moving to the
                    // next lesson does not inherit watched time from the previous video.
                    key(leccion.id) {
                        // Estado local de UI (posición/duración) del reproductor.
                        var posicion by remember { mutableStateOf(0L) }
                        var duracion by remember { mutableStateOf(0L) }
                        var buffer by remember { mutableStateOf(0L) }
                        // Lo visto seguido, la última posición y lo acumulado para el avance cada 30 s.
                        val (visto, ultimo, acumulado) = remember { List(3) { mutableStateOf(0L) } }
                        // Scope for the periodic, non-completing progress reports made during
                        // playback.
                        val scope = rememberCoroutineScope()
                        // The first callback receives position and duration in milliseconds on
                        // each tick. visto is passed as onVideoTick's posicion, so that parameter
                        // accumulates continuous watched time rather than the player position.
                        app.reproductor.Video(
                            video,
                            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)),
                            { pos, dur -> posicion = pos; duracion = dur; buffer = 0L
                                // Completion goes through alActualizar with the seconds watched,
                                // while periodic 30-second reports go to marcarLeccion with
                                // completa false. The second callback reports completion with 0
                                // seconds whenever the player invokes it, unless the lesson is
                                // already seen.
                                onVideoTick(vista, { lec, completa, segundos -> if (completa) alActualizar(lec, true, segundos) else scope.launch { marcarLeccion(app, lec, false, segundos) } }, leccion, visto, ultimo, acumulado, pos, dur) },
                            { if (!vista) alActualizar(leccion, true, 0) }
                        )
                    }
                }
                // Clicking opens the URL and reports the lesson complete straight away, with no
                // watched time measured.
                video != null -> {
                    // Sin reproductor embebido: abrir el video en el navegador.
                    Button(
                        onClick = { abrirVideo(alActualizar, leccion, uriHandler, video) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Abrir video") }
                }
                // Plain text lesson; completion comes from the button further down.
                leccion.texto != null -> Card(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        leccion.texto,
                        modifier = Modifier.padding(Marca.espacioM),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                // Opening the file counts as finishing the lesson.
                leccion.archivo != null -> Button(
                    onClick = { abrirArchivo(alActualizar, leccion, uriHandler) },
                    modifier = Modifier.fillMaxWidth().height(52.dp)
                ) {
                    Icon(Icons.Filled.Download, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Descargar ${leccion.archivo.nombre}")
                }
                // The same applies to link lessons; leccion.enlace is the URL itself.
                leccion.enlace != null -> Button(
                    onClick = { abrirEnlace(alActualizar, leccion, uriHandler) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Filled.OpenInNew, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Abrir enlace")
                }
            }

            // Notes are shown under any kind of content.
            leccion.notas?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Manual marking is offered only for text lessons without a video. Once seen, the
            // button is disabled and reads Vista.
            if (leccion.video == null && leccion.texto != null) {
                OutlinedButton(
                    onClick = { alActualizar(leccion, true, 0) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !vista
                ) { Text(if (vista) "✓ Vista" else "Marcar como vista") }
            }

            // Video lessons show a completion line instead of a button, since their completion
            // comes from playback or from opening the video.
            if (vista && leccion.video != null) {
                Text(
                    "✓ Lección completada",
                    color = Color(0xFF1E8E5A),
                    fontWeight = FontWeight.Bold
                )
            }

            // On the last lesson, the action becomes a way back to the course list.
            if (siguiente != null) {
                Button(
                    onClick = { irALeccion(siguiente) },
                    modifier = Modifier.fillMaxWidth().height(52.dp)
                ) {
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

// ---------------------------------------------------------------------------
// UTILIDADES DE ESTADO
// ---------------------------------------------------------------------------
private fun MutableState<Long>.asLong() = value
/**
 * Together with asLong above, these are the accessors onVideoTick uses for its three counters.
 */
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
    // ultimo holds the player position from the previous tick and starts at 0 for each lesson.
    val lastMs = ultimo.asLong()
    // With the previous tick at 10000 ms, a tick at 10500 adds 500 to both posicion and acumulado.
    // A seek to 60000 or any backwards jump adds nothing.
    if (ms > lastMs && ms - lastMs < 2000L) { posicion.set(posicion.asLong() + (ms - lastMs)); acumulado.set(acumulado.asLong() + (ms - lastMs)) }
    // Stored on every tick, counted or not, so playback after a seek counts again from the new
    // position.
    ultimo.set(ms)
    // Completion needs the lesson not yet registered and a known duration. For a 600000 ms video,
    // it fires once 540000 ms have been watched continuously, or when the player reaches 599000 ms
    // even after skipping; the seconds sent are watched time, e.g. 540. Otherwise, each 30000 ms
    // of counted playback sends a non-completing report of 30 and resets acumulado, dropping any
    // surplus such as 400 ms.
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
    // The seconds are reported as 0 because playback outside this view isn't measured.
    registrarProgreso(leccion, true, 0)
}

/**
 * Opens the lesson's file URL and reports completion, following the same pattern as abrirVideo.
 */
private fun abrirArchivo(
    registrarProgreso: (Leccion, Boolean, Int) -> Unit,
    leccion: Leccion,
    uriHandler: UriHandler
) {
    // The lesson view calls this only in the branch where archivo is not null. An exception from
    // the assertion would also be caught by runCatching.
    runCatching { uriHandler.openUri(leccion.archivo!!.url) }
    registrarProgreso(leccion, true, 0)
}

/**
 * Opens the lesson's link and reports completion the same way.
 */
private fun abrirEnlace(
    registrarProgreso: (Leccion, Boolean, Int) -> Unit,
    leccion: Leccion,
    uriHandler: UriHandler
) {
    // enlace is checked non-null by the branch that calls this.
    runCatching { uriHandler.openUri(leccion.enlace!!) }
    registrarProgreso(leccion, true, 0)
}
