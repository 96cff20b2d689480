package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Lista de cursos avanzados. */
@Composable
private fun CursosPantalla(
    app: EstadoApp,
    onVolver: () -> Unit,
    onAbrir: (Int) -> Unit,
    onInicio: () -> Unit,
) {
    val data = rememberNube { app.leerCursosAvanzados() }
    LaurelPantalla(
        "Cursos avanzados",
        onVolver = onVolver,
        acciones = { BotonInicio(onInicio) },
    ) {
        CargaNube(data) { lista ->
            if (lista.isEmpty()) {
                Text("Aún no hay cursos disponibles.")
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(Marca.espacioM)) {
                    lista.forEach { c ->
                        LaurelCard(onClick = { onAbrir(c.id) }) {
                            Text("${c.emoji}  ${c.titulo}", fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium)
                            Text("por ${c.maestra}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Completed courses show this notice in place of the price.
                            Text(if (c.completado) "Completado · trae la ALACENA en la tienda"
                                 else "${c.precio}", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/** Detalle: comprar o entrar al contenido del curso. */
@Composable
fun PantallaCurso(
    app: EstadoApp,
    cursoId: Int,
    onVolver: () -> Unit,
    onComprar: (CursoDetalle) -> Unit,
    onRepasos: () -> Unit,
    onInicio: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val detalle = remember { mutableStateOf<CursoDetalle?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val leccionActual = remember { mutableStateOf<Leccion?>(null) }
    val completadas = remember { mutableStateOf(setOf<Int>()) }

    // If loading fails, detalle stays null and the screen shows only the error text. When the
    // exception has no message, nothing is shown at all.
    LaunchedEffect(cursoId) {
        try {
            val d = app.leerCursoDetalle(cursoId)
            // The seen set comes from the loaded detail only once. After that, only marcar adds to
            // it.
            completadas.value = completadasDe(d)
            detalle.value = d
        } catch (e: Exception) { error.value = e.message }
    }

    // Marca la lección como vista (o guarda la posición) y lo registra en segundo plano.
    fun marcar(l: Leccion, vista: Boolean, posicion: Int) {
        // The set changes at once, before the save. It is not undone if the save fails, because
        // the failure is swallowed. A call with vista false leaves the set as it is.
        if (vista) completadas.value = completadas.value + l.id
        // This scope is tied to the screen, so leaving it cancels a save that has not finished
        // yet.
        scope.launch {
            try { app.marcarProgreso(l, vista, posicion) }
            catch (ex: Exception) { }
        }
    }

    LaurelPantalla(
        detalle.value?.curso?.titulo ?: "Curso",
        onVolver = onVolver,
        acciones = { BotonInicio(onInicio) },
    ) {
        val d = detalle.value
        // While loading, or after a failure, the body shows no lesson content.
        if (d == null) {
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            return@LaurelPantalla
        }
        Column(verticalArrangement = Arrangement.spacedBy(Marca.espacioM)) {
            LaurelCard {
                Text("${d.curso.emoji}  ${d.curso.titulo}", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
                Text(d.curso.descripcion, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Without access, only the offer is shown, and the lessons, syllabus and reviews are
            // skipped.
            if (!d.acceso) {
                CursoOferta(d, onComprar)
                return@Column
            }

            val lecciones = d.lecciones
            // La primera lección aún sin ver; si ya están todas, la primera.
            val siguiente = lecciones.firstOrNull { it.id !in completadas.value } ?: lecciones.first()
            // While nothing has been picked, the shown lesson follows the first unseen one, so
            // marking it as seen moves the card on to the next lesson by itself.
            val leccion = leccionActual.value ?: siguiente

            // This pins the current choice, so from then on marking a lesson as seen no longer
            // moves the card until a lesson is picked again.
            Button(onClick = { leccionActual.value = siguiente }) {
                Icon(Icons.Filled.PlayArrow, null)
                Spacer(Modifier.width(6.dp))
                // The label says "Empezar" only while no lesson has been marked yet.
                Text(if (completadas.value.isEmpty()) "Empezar" else "Seguir: ${siguiente.titulo}",
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            // La lección en curso y su video.
            val ver = parsearVer(leccion.medio)
            LaurelCard {
                Text("${leccion.numero ?: "·"}. ${leccion.titulo}", fontWeight = FontWeight.Bold)
                if (leccion.texto != null)
                    Text(leccion.texto, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(6.dp))
                // A link that parsearVer can read plays inline. Otherwise the link is shown as
                // text. With no media at all, nothing is shown.
                if (ver != null) {
                    LaurelVer(ver)
                } else {
                    val url = leccion.medio?.let { enlaceMedio(it) }
                    if (url != null) Text("🎬 $url",
                        color = MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.height(6.dp))
                // Marking as seen always sends position 0.
                OutlinedButton(onClick = { marcar(leccion, true, 0) }, modifier = Modifier.fillMaxWidth())
                { Text(if (leccion.id in completadas.value) "✓ Vista" else "Marcar como vista") }
            }

            // El resto del temario.
            LaurelCard {
                Text("Tu temario (${completadas.value.size}/${lecciones.size})",
                    fontWeight = FontWeight.Bold)
                lecciones.forEach { l ->
                    val hecho = l.id in completadas.value
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (hecho) "✓" else "▸", color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.width(18.dp))
                        TextButton(onClick = { leccionActual.value = l }) {
                            Text("${l.numero ?: "·"}. ${l.titulo}",
                                fontWeight = if (l == leccion) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }

            // El repaso y la constancia.
            Card {
                Column(Modifier.padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Repasos y constancia", fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium)
                    d.quizzes.forEach { q ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text(q.titulo, modifier = Modifier.weight(1f))
                            // A quiz with no best score yet reads "Pendiente".
                            Text(q.mejor?.let { "$it%" } ?: "Pendiente", fontWeight = FontWeight.Bold)
                        }
                    }
                    d.curso.constancia?.let {
                        Text("🎓 Tu constancia: folio ${it.folio}", fontWeight = FontWeight.SemiBold)
                    }
                    Text(
                        "Se hacen en Bravas Academy: te abrimos tu cuenta ya con sesión, sin otra contraseña." +
                            (if (completadas.value.size < lecciones.size)
                                " La constancia sale al completar las ${lecciones.size} lecciones." else ""),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedButton(onRepasos, Modifier.fillMaxWidth()) {
                        // The longer label shows only when every lesson is seen and no certificate
                        // has been issued yet.
                        Text(if (completadas.value.size == lecciones.size && d.curso.constancia == null)
                            "Hacer repasos y sacar mi constancia" else "Hacer los repasos")
                    }
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}

/** Lo que se ve al NO tener acceso: metas con precio y comprar. */
@Composable
private fun CursoOferta(d: CursoDetalle, onComprar: (CursoDetalle) -> Unit) {
    LaurelCard {
        Text("Qué incluye", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
        d.metas.forEach { Text("• $it") }
        // This line is listed only when the course has a quiz.
        if (d.curso.hayQuiz)
            Text("• Un repaso sencillo; si lo apruebas te damos tu constancia digital.")
        Spacer(Modifier.height(6.dp))
        Text("Un solo pago. Sin sesiones, sin seminarios, sin suscripción.",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(Marca.espacioS))
        Text("${d.curso.precio}", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface)
        Text("Pagas con tarjeta en tu navegador; al confirmarse, acceso automático " +
             "(después solo inicias sesión con tu cuenta de Bravas).",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(Marca.espacioS))
        Button(onClick = { onComprar(d) }, modifier = Modifier.fillMaxWidth())
        { Text("Comprar curso · ${d.curso.precio}", fontWeight = FontWeight.Bold) }
    }
}
