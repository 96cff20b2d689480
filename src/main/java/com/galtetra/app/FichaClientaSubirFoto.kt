/*
 * Lets the user pick an image and uploads it as the client's photo, then bumps recarga and clears
 * the cached clients; a failed upload becomes an error message.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

internal suspend fun fichaClientaSubirFoto(
    estado: EstadoApp,
    clienta: Clienta,
    recarga: MutableState<Int>,
    errorState: MutableState<String?>,
) {
    // If there is no selector or nothing is picked, it returns with no change.
    val selector = estado.selector ?: return
    val elegida = selector.elegir() ?: return
    runCatching { estado.api.subirFotoClienta(clienta.id, elegida.bytes, elegida.mime) }
        .onSuccess {
            recarga.value += 1
            // The Clientas list is read again, with the new photo.
            estado.clientas = null
        }.onFailure {
            errorState.value = mensajeDeError(it)
        }
}
