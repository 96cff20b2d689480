package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Lista de incidencias del backend, la hoja para solicitar/registrar y el panel de revisión. */
@Composable
fun PantallaIncidencias(app: EstadoApp) {
    // Without a signed-in user the screen renders nothing.
    val usuario = app.usuario ?: return
    // Null means the first load has not finished; while it stays null the loading view also shows
    // any error.
    var lista by remember { mutableStateOf<List<Incidencia>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Key of the load effect below: each increment fetches the list again.
    var recarga by remember { mutableStateOf(0) }
    var mostrarHoja by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Ejecuta una acción contra el backend y recarga la lista o muestra el error.
    fun hacer(accion: suspend () -> Unit) {
        scope.launch {
            runCatching { accion() }
                .onSuccess { recarga++ }
                .onFailure { error = mensajeDeError(it) }
        }
    }

    LaunchedEffect(recarga) {
        // A failed fetch keeps the last list that loaded; a successful one clears any earlier
        // error.
        runCatching { app.api.incidencias() }
            .onSuccess { lista = it; error = null }
            .onFailure { error = mensajeDeError(it) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
            Titulo("Incidencias",
                if (usuario.gestion) "Faltas, retardos, permisos y vacaciones del equipo"
                else "Tus permisos, vacaciones e incidencias",
                onBack = { app.subMas = null })

            Column(
                Modifier.padding(horizontal = Marca.espacioM),
                verticalArrangement = Arrangement.spacedBy(Marca.espacioS),
            ) {
                val items = lista
                when {
                    items == null -> Cargando(error)
                    items.isEmpty() -> Text("Sin incidencias por ahora.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> items.forEach { i ->
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(Marca.espacioM)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Avatar(i.colaborador.foto, i.colaborador.nombre, size = 40.dp)
                                    Spacer(Modifier.width(Marca.espacioS))
                                    Column(Modifier.weight(1f)) {
                                        // A type without an icon gets an empty prefix, and an
                                        // unknown type shows its raw code as the label.
                                        Text("${ICONOS_INC[i.tipo] ?: ""} ${TIPOS_INC[i.tipo] ?: i.tipo}" +
                                            if (usuario.gestion) " · ${i.colaborador.nombre.substringBefore(' ')}" else "",
                                            fontWeight = FontWeight.SemiBold, maxLines = 1,
                                            overflow = TextOverflow.Ellipsis)
                                        // Absent parts are dropped before joining, e.g. 15 minutes
                                        // without pay gives "<date> · 15 min · sin goce".
                                        val detalle = listOfNotNull(
                                            fechaTexto(i),
                                            i.minutos?.let { "$it min" },
                                            i.con_goce?.let { if (it) "con goce" else "sin goce" },
                                            i.monto.takeIf { it != 0.0 }?.let {
                                                (if (it < 0) "descuento " else "bono ") + dinero(kotlin.math.abs(it))
                                            })
                                        Text(detalle.joinToString(" · "),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                    ChipEstado(i.estado)
                                }
                                i.nota?.let {
                                    Text(it, Modifier.padding(top = 6.dp),
                                        style = MaterialTheme.typography.bodySmall)
                                }
                                i.respuesta?.let {
                                    Text("Respuesta: $it", color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.bodySmall)
                                }
                                // Users may cancel only their own incidents that are still
                                // pending.
                                val esMia = i.estado == "solicitada" && i.colaborador.id == usuario.id
                                // The action row appears only when at least one of its buttons
                                // applies.
                                if ((usuario.gestion && i.estado == "solicitada") || esMia) {
                                    Row(
                                        Modifier.padding(top = 6.dp),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        if (usuario.gestion && i.estado == "solicitada") {
                                            Button(onClick = { hacer {
                                                cambiarEstadoPrimario(app, i)
                                            } }) { Text("Aprobar") }
                                            OutlinedButton(onClick = {
                                                hacer {
                                                    cambiarEstadoSecundario(app, i)
                                                }
                                            }) { Text("Rechazar") }
                                        }
                                        if (esMia) {
                                            TextButton(onClick = { hacer {
                                                cancelarIncidencia(app, i)
                                            } }) { Text("Cancelar") }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Bottom space so the floating button does not cover the last card.
                Spacer(Modifier.height(88.dp))
            }
        }

        ExtendedFloatingActionButton(
            onClick = { mostrarHoja = true },
            icon = { Icon(Icons.Default.Add, null) },
            text = { Text(if (usuario.gestion) "Registrar" else "Solicitar") },
            modifier = Modifier.align(Alignment.BottomEnd).padding(Marca.espacioM),
        )
    }

    if (mostrarHoja) {
        // Closing the sheet always reloads, whether or not anything was saved.
        HojaIncidencia(app, onDismiss = { mostrarHoja = false; recarga++ })
    }
}
