/*
 * Posts a reply to thread id, puts the returned thread in dState or an error message in
 * errorState, then clears the sending flag.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

internal suspend fun enviarRespuestaHilo(
    app: EstadoApp,
    id: Int,
    texto: String,
    dState: MutableState<RespHilo?>,
    errorState: MutableState<String?>,
    enviandoState: MutableState<Boolean>,
) {
    runCatching { app.api.responder(id, texto) }
        .onSuccess { dState.value = it }
        .onFailure { errorState.value = mensajeDeError(it) }
    enviandoState.value = false
}
