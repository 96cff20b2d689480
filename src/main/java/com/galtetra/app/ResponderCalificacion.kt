package com.galtetra.app

import androidx.compose.runtime.MutableState

/** Extraída de BloqueReputacion: guarda la respuesta a una calificación y pide recargar. */
suspend fun responder(
    app: EstadoApp,
    c: Calificacion,
    texto: String,
    enviando: MutableState<Calificacion?>,
    recarga: MutableState<Int>,
) {
    // Any failure is swallowed, so the sending state clears and the reload counter rises either
    // way.
    runCatching { app.api.responderCalificacion(c.id, texto) }
    enviando.value = null
    recarga.value += 1
}
