package com.galtetra.app

internal suspend fun subirFotoYActualizar(estado: EstadoApp, u: Usuario) {
    val selector = estado.selector ?: return   // sin selector de imágenes no se elige foto
    // A null pick returns early, so nothing is uploaded or refreshed.
    val elegida = selector.elegir() ?: return
    estado.api.subirFoto(u.id, elegida.bytes, elegida.mime)
    estado.usuario = estado.api.yo()
}
