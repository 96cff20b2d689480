package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PantallaCursos(app: EstadoApp) {
    // An open course takes over the whole screen, so the list is not composed at all.
    val abierto = app.cursoAbierto
    if (abierto != null) {
        PantallaCurso(app, abierto)
        return
    }
    // When test courses are set, the list starts filled and the screen never passes through the
    // loading state.
    var cursos by remember { mutableStateOf<List<CursoResumen>?>(app.cursosPrueba) }
    var error by remember { mutableStateOf<String?>(null) }
    var pronto by remember { mutableStateOf(false) }
    // Los cursos de prueba evitan la llamada al servidor.
    LaunchedEffect(Unit) {
        if (app.cursosPrueba != null) return@LaunchedEffect
        try {
            cursos = app.api.cursos()
        } catch (e: Throwable) {
            // This code means courses are not ready yet, so a notice is shown instead of an error.
            if (e is ErrorApi && e.codigo == "cursos_pronto") pronto = true
            else error = mensajeDeError(e)
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    ) {
        Titulo(
            "Mis cursos",
            "Bravas Academy, gratis con tu cuenta. Tu avance se guarda solo.",
            atras = { app.subMas = null }
        )
        if (pronto) {
            Text(
                "Estamos conectando tus cursos. Muy pronto los ves aquí.",
                Modifier.padding(Marca.EspacioM)
            )
        } else {
            val lista = cursos
            // Null means the list is still loading or the request failed. Cargando receives the
            // error, if any.
            if (lista == null) {
                Cargando(error)
            } else {
                Column(
                    Modifier.padding(Marca.EspacioM),
                    verticalArrangement = Arrangement.spacedBy(Marca.EspacioS),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Courses with some lessons done but not at 100% are shown here and again
                    // under their category, so they appear twice.
                    val enCurso = lista.filter { it.hechas > 0 && it.porcentaje < 100 }
                    if (enCurso.isNotEmpty()) {
                        Text(
                            "Sigue donde te quedaste",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        enCurso.forEach { c ->
                            TarjetaCurso(c, prioridad = true) {
                                // Clearing the lesson makes the course open at its start rather
                                // than at a lesson left over from before.
                                app.cursoAbierto = c.id
                                app.leccionAbierta = null
                            }
                        }
                    }
                    // groupBy keeps categories in the order they first appear in the list. The
                    // inner lista shadows the outer one and holds only that category's courses.
                    lista.groupBy { it.categoria }.forEach { (categoria, lista) ->
                        Text(
                            categoria,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = Marca.EspacioS)
                        )
                        lista.forEach { c ->
                            TarjetaCurso(c) {
                                app.cursoAbierto = c.id
                                app.leccionAbierta = null
                            }
                        }
                    }
                    Spacer(Modifier.height(Marca.EspacioL))
                }
            }
        }
    }
}

@Composable
private fun TarjetaCurso(c: CursoResumen, prioridad: Boolean = false, onClick: () -> Unit) {
    // Clamps only the divisor, so a course with total 0 draws an empty bar (0 / 1) instead of
    // dividing by zero, while the label still shows "0 de 0".
    val total = if (c.total > 0) c.total else 1
    Tarjeta(color = if (prioridad) Marca.FondoCard else MaterialTheme.colorScheme.surface, onClick = onClick) {
        Text(c.titulo, fontWeight = FontWeight.Bold)
        Text(c.proyecto + " · " + c.tiempo, style = MaterialTheme.typography.bodySmall)
        Text(
            "Avance: " + c.hechas + " de " + c.total + " lecciones",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp)
        )
        LinearProgressIndicator(
            progress = { c.hechas.toFloat() / total },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            color = MaterialTheme.colorScheme.primary,
            trackColor = MaterialTheme.colorScheme.surfaceVariant
        )
    }
}
