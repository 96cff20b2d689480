/*
 * Sends text as a reply to the thread in hiloState, or as a new question on cita for para, and
 * stores the result or an error message.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

/** Responde cuando hay un hilo abierto; si no, abre una pregunta nueva. */
internal suspend fun enviarPreguntaCita(
    app: EstadoApp,
    texto: String,
    cita: Cita,
    para: Ref,
    hiloState: MutableState<RespHilo?>,
    errorState: MutableState<String?>,
    enviandoState: MutableState<Boolean>,
) {
    runCatching {
        val h = hiloState.value
        if (h != null) app.api.responder(h.hilo.id, texto)
        else app.api.preguntarCita(cita.id, texto, para.id)
    }.onSuccess { hiloState.value = it }
        .onFailure { errorState.value = mensajeDeError(it) }
    // Reached after either outcome because runCatching captures any thrown error, so the sending
    // flag clears.
    enviandoState.value = false
}
