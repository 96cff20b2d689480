/*
 * Shows the team's internal rulebook and lets the signed-in person accept it or leave a comment,
 * reloading from the API after each answer. The load runs in an effect keyed on a version counter,
 * and each successful answer from either dialog increments that counter, which repeats the load.
 * Failures from loading or answering go into one shared error state. While nothing is loaded, that
 * state is handed to Cargando. Once loaded, the body appears in a fixed order: the person's own
 * answer, the enforced rules, the article text, a panel for users with gestion, and recent applied
 * events.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

private val AcceptButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Acepto")
}

private val RejectButtonLabel: @Composable RowScope.() -> Unit = {
    Text("No lo acepto")
}

private val AcceptQuestionText: @Composable () -> Unit = {
    Text("¿Aceptas el reglamento?")
}

private val RulesNoticeText: @Composable () -> Unit = {
    Text(
        "Las reglas marcadas con ⚙ te aplican desde hoy. " +
                "Aceptar es definitivo para esta versión."
    )
}

private val AcceptTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Acepto")
}

private val NotYetTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Todavía no")
}

private val WhatDislikeText: @Composable () -> Unit = {
    Text("¿Qué no te parece?")
}

private val SendTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Enviar")
}

private val CancelTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

/**
 * publicado and reglas have defaults, so kotlinx.serialization can decode payloads that leave them
 * out.
 */
@Serializable
data class Reglamento(val id: Int, val version: Int, val titulo: String, val texto: String, val estado: String, val publicado: String? = null, val reglas: List<ReglaLigada> = emptyList())

/**
 * El reglamento interno: artículos de texto libre que acordó el equipo y, debajo, las reglas
 * estructuradas que la app hace cumplir sola. Cada persona lo acepta o deja un comentario.
 */
@Composable
fun PantallaReglamento(estado: EstadoApp) {
    /**
     * Draws nothing when there is no signed-in user. The early return comes before every remember
     * call, so the screen keeps no state in that case.
     */
    val usuario = estado.usuario ?: return
    var reglamentoEstado by remember { mutableStateOf<RespReglamento?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    /**
     * Reload counter. The LaunchedEffect below is keyed on it, so each increment cancels any load
     * in progress and starts a new one.
     */
    var version by remember { mutableStateOf(0) }
    var mostrarComentario by remember { mutableStateOf(false) }
    var mostrarConfirmar by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    /**
     * Copied to a local val because a delegated property cannot be smart-cast, and the null check
     * below must narrow it for the rest of the body.
     */
    val reglamento = reglamentoEstado

    /**
     * Runs on first composition and after every version change. On success it stores the response,
     * clears error and sets estado.inicio to null. On failure it keeps the last loaded response
     * and only sets the message.
     */
    LaunchedEffect(version) {
        try {
            reglamentoEstado = estado.api.reglamento(); error = null; estado.inicio = null
        } catch (e: Throwable) {
            error = e.mensajeDeError()
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The back action clears estado.subMas.
        Titulo(
            "Reglamento interno",
            reglamento?.vigente?.let { "${it.titulo} · versión ${it.version}" }
        ) { estado.subMas = null }
        Column(Modifier.padding(horizontal = Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            if (reglamento == null) {
                // Cargando gets the error, so a failed first load is shown there. return@Column
                // leaves only this inner column, so the dialogs further down are still composed.
                Cargando(error); return@Column
            }
            Text(
                "Bravi no decide qué es justo: ustedes acuerdan las reglas y la app hace cumplir, " +
                    "parejo, lo que cada persona aceptó.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            val vigente = reglamento.vigente
            // A response with no current version shows one of two texts, chosen by
            // usuario.gestion, and nothing else.
            if (vigente == null) {
                Text(
                    if (usuario.gestion) "Escríbanlo en mi.salon.example → Reglamento: hay una plantilla neutral para empezar."
                    else "Cuando la administración publique el reglamento, aquí lo vas a poder leer y aceptar."
                )
                return@Column
            }

            // Estado de mi aceptación y las acciones para responder.
            val mine = reglamento.mi_respuesta
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Column(Modifier.padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There are three cases for mi_respuesta. Null means not answered yet, so both
                    // accept and comment are offered. An accepted answer shows its date. A
                    // non-accepting answer offers only accept, so a second comment cannot be sent
                    // from here.
                    when {
                        mine == null -> {
                            Text("Léelo con calma y dinos si lo aceptas.", fontWeight = FontWeight.SemiBold)
                            Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS), verticalAlignment = Alignment.Top) {
                                Button(onClick = { mostrarConfirmar = true }) { Text("Acepto el reglamento") }
                                OutlinedButton(onClick = { mostrarComentario = true }) { Text("Tengo un comentario") }
                            }
                        }
                        mine.acepta -> Text(
                            "Lo aceptaste el ${fechaDe(mine.respondido)}.",
                            fontWeight = FontWeight.SemiBold
                        )
                        else -> {
                            Text(
                                "No lo aceptaste: las reglas ⚙ no te aplican. Puedes aceptarlo cuando quieras.",
                                fontWeight = FontWeight.SemiBold
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS), verticalAlignment = Alignment.Top) {
                                Button(onClick = { mostrarConfirmar = true }) { Text("Acepto el reglamento") }
                            }
                        }
                    }
                }
            }

            // Las reglas ligadas: lo que la app SÍ hace cumplir sola, puesto a la vista.
            if (vigente.reglas.isNotEmpty()) {
                Text("Lo que la app aplica sola", fontWeight = FontWeight.SemiBold)
                vigente.reglas.forEach { regla ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(Marca.espacioS)) {
                            // Example: unidad "$" formats valor through dinero. Unidad "min" with
                            // valor 15 shows "15 min", and valor.toLong() drops any fraction.
                            Text("⚙ ${regla.titulo}: ${regla.valorRegla()}", fontWeight = FontWeight.SemiBold)
                            // Only alcance "persona" adds the sentence that the rule binds just
                            // those who accepted. Any other scope shows aplica unchanged.
                            Text(
                                regla.aplica +
                                    if (regla.alcance == "persona") " Solo a quien aceptó el reglamento." else "",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            // El texto: artículos libres. Un poco de formato para que se lea como lo escribieron.
            Text("Artículos", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = Marca.espacioS))
            // Splits on runs of two or more newlines, so blank lines separate blocks. Example: "##
            // Horario\nLlegar 9:00\n\nTexto" gives a heading "Horario" with body "Llegar 9:00",
            // then a plain paragraph "Texto".
            vigente.texto.split(Regex("\n{2,}")).forEach { bloque ->
                if (bloque.startsWith("## ")) {
                    Text(
                        bloque.removePrefix("## ").substringBefore('\n'),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    // substringAfter returns "" when there is no newline. takeIf turns a
                    // heading-only block, or a blank body, into null, so no empty Text is drawn.
                    val cuerpo = bloque.substringAfter('\n', "").takeIf { it.isNotBlank() && bloque.contains('\n') }
                    if (cuerpo != null) Text(cuerpo)
                } else {
                    Text(bloque)
                }
            }

            if (usuario.gestion) {
                // Panel de gestión: quién lo ha aceptado y dónde cambiarlo.
                reglamento.equipo?.let { equipo ->
                    Text("Quién lo aceptó", modifier = Modifier.padding(top = Marca.espacioS), fontWeight = FontWeight.SemiBold)
                    // Each person is listed as pending when there is no response. A rejection
                    // shows its comment in parentheses, and the parentheses stay empty when the
                    // comment is null.
                    equipo.forEach { persona ->
                        val estadoPersona = persona.respuesta?.let {
                            if (it.acepta) "aceptó" else "no aceptó (${it.comentario ?: ""})"
                        } ?: "pendiente"
                        Text("${persona.nombre}: $estadoPersona", style = MaterialTheme.typography.bodySmall)
                    }
                }
                Text(
                    "Para cambiarlo, publica una versión nueva en mi.salon.example → Reglamento.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
                )
            }

            if (reglamento.eventos.isNotEmpty()) {
                Text("Lo que la app ha aplicado", modifier = Modifier.padding(top = Marca.espacioS), fontWeight = FontWeight.SemiBold)
                // Shows at most the first ten events, in the order the API returned them.
                reglamento.eventos.take(10).forEach { regla ->
                    Text("${fechaDe(regla.creado)} · ${regla.detalle}", style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(Marca.espacioL))
        }
    }

    /**
     * The dialog closes before the request starts. The list is reloaded only if
     * responderReglamento returns without throwing.
     */
    if (mostrarConfirmar) {
        AlertDialog(
            onDismissRequest = { mostrarConfirmar = false },
            confirmButton = {
                TextButton(onClick = {
                    mostrarConfirmar = false
                    scope.launch {
                        try {
                            // true with a null comment records an acceptance. Incrementing version
                            // afterwards reloads the screen, so the new answer shows up.
                            estado.api.responderReglamento(true, null); error = null; version += 1
                        } catch (e: Throwable) {
                            error = e.mensajeDeError()
                        }
                    }
                }) { Text("Lo acepto") }
            },
            dismissButton = { TextButton(onClick = { mostrarConfirmar = false }) { Text("Cancelar") } },
            title = { Text("¿Aceptas el reglamento?") },
            text = {
                Text(
                    "Al aceptarlo, queda registrado con la fecha. Si más adelante se aplica una sanción ligada " +
                        "al reglamento, el monto saldrá de tu nómina, con el detalle y un recibo."
                )
            }
        )
    }

    if (mostrarComentario) {
        // Remembered inside the if, so the text is discarded whenever the dialog leaves
        // composition. Reopening it starts from an empty field.
        var comentario by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { mostrarComentario = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        mostrarComentario = false
                        scope.launch {
                            try {
                                // Sends a non-acceptance with the typed comment. The button is
                                // enabled only when the comment is not blank.
                                estado.api.responderReglamento(false, comentario); error = null; version += 1
                            } catch (e: Throwable) {
                                error = e.mensajeDeError()
                            }
                        }
                    },
                    enabled = comentario.isNotBlank()
                ) { Text("Enviar comentario") }
            },
            dismissButton = { TextButton(onClick = { mostrarComentario = false }) { Text("Cancelar") } },
            title = { Text("Tu comentario sobre el reglamento") },
            text = {
                Column {
                    Text(
                        "Lo verá la administración.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // onValueChange keeps only the first 500 characters. Longer pasted text is cut
                    // rather than rejected.
                    OutlinedTextField(
                        value = comentario,
                        onValueChange = { comentario = it.take(500) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        )
    }
}

/** El valor de una regla: como dinero si la unidad es "$", si no el número con su unidad. */
private fun ReglaLigada.valorRegla(): String = when (unidad) {
    "$" -> dinero(valor)
    else -> "${valor.toLong()} $unidad"
}
