/*
 * Uploads a picked image as the business logo, then fetches the user again.
 */
package com.galtetra.app

internal suspend fun negocioSubirLogo(estado: EstadoApp) {
    val selector = estado.selector ?: return
    val elegida = selector.elegir() ?: return
    estado.api.subirLogo(elegida.bytes, elegida.mime)
    estado.usuario = estado.api.yo()
}
