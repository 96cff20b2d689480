package com.galtetra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// ------------------------------------------------------------------
// Curso (lista de unidades + lección)
// ------------------------------------------------------------------

@Composable
fun PantallaCurso(estado: EstadoApp, id: Int) {
    // Seeds from estado.cursoPrueba only when it belongs to this id. Keyed on id so opening
    // another course starts from null rather than the previous course.
    var detalle by remember(id) { mutableStateOf(estado.cursoPrueba?.takeIf { it.curso.id == id }) }
    var error by remember { mutableStateOf<String?>(null) }
    var leccionSel by remember(id) { mutableStateOf<Leccion?>(null) }
    var hechas by remember(id) { mutableStateOf<Set<Int>>(emptySet()) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(id) {
        val actual = detalle
        // When detalle is already filled, the completed set comes from its lessons and no network
        // fetch is made.
        if (actual != null) { hechas = actual.unidades.flatMap { it.lecciones }.filter { it.completada }.map { it.id }.toSet(); return@LaunchedEffect }
        // A failed fetch leaves detalle null and stores the message, so Cargando below shows it in
        // place of the course.
        runCatching { estado.api.curso(id) }
            .onSuccess { d -> detalle = d; hechas = d.unidades.flatMap { it.lecciones }.filter { it.completada }.map { it.id }.toSet() }
            .onFailure { error = mensajeDeError(it) }
    }

    val abrirAcademy = rememberAbrirAcademy(estado) { error = it }
    // Marca una lección como completada y mantiene las demás
    val seleccionar: (Leccion, Boolean, Int) -> Unit = { lec, habilitado, retos ->
        if (!lec.completada && habilitado) {
            // hechas grows only after the server call succeeds. A failure leaves it unchanged and
            // shows no message.
            scope.launch {
                val r = runCatching { estado.api.completarLeccion(lec.id) }
                if (r.isSuccess) {
                    hechas = hechas + lec.id
                    estado.avisar(if (lec.puntos > 0) "+${lec.puntos} XP" else "Lección lista")
                    // The session is refreshed after a completion.
                    estado.refrescarSesion()
                }
            }
        }
    }

    val lec = leccionSel
    val d = detalle
    // A selected lesson replaces the whole course screen. The callbacks let the lesson view switch
    // to another lesson or clear the selection to come back here.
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
        Titulo(d2?.curso?.titulo ?: "Curso", d2?.curso?.categoria, { estado.cursoAbierto = null })

        if (d2 != null) {
            val totales = d2.unidades.flatMap { it.lecciones }
            val total = totales.size
            val hechasN = hechas.size
            // Integer percentage rounded down, guarded against courses with no lessons. For
            // example, 3 of 8 gives 37.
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
                            // The pending lesson is the first unfinished one whose de_tu_giro is
                            // not false (null counts), falling back to any unfinished one. The
                            // button is absent once all are done. It reads "Empezar" only while
                            // nothing is completed.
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
                        u.lecciones.forEachIndexed { i, lec ->
                            if (i > 0) HorizontalDivider()
                            // Any row opens its lesson, completed or not.
                            Row(
                                Modifier.fillMaxWidth().clickable { leccionSel = lec }
                                    .padding(horizontal = Marca.espacioM, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Completion state comes from hechas, so lessons finished in this
                                // session show the check without refetching.
                                val c = lec.id in hechas
                                Box(
                                    Modifier.size(28.dp).clip(CircleShape)
                                        .background(if (c) Color(0xFF1E8E5A) else MaterialTheme.colorScheme.surfaceVariant),
                                    Alignment.Center,
                                ) {
                                    // Unknown tipo values fall back to the article icon.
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
                                // The chip appears only for an explicit true. Null and false show
                                // nothing.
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
                        Text("${hechas.size} de ${totales.size} lecciones completadas", style = MaterialTheme.typography.bodyMedium)
                        // This error also receives failures from abrirAcademy, since both write
                        // the same state.
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        Button(onClick = abrirAcademy, modifier = Modifier.fillMaxWidth()) { Text("Abrir Academy") }
                    }
                }
                Spacer(Modifier.height(Marca.espacioL))
            }
        } else {
            // Shown both while loading and after a failed fetch, with error null in the first
            // case.
            Cargando(error)
        }
    }
}
