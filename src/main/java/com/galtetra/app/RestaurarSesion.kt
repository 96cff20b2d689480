package com.galtetra.app

/**
 * Solo entra si hay sesión guardada; en ese caso recupera el usuario
 * actual y luego deja de mostrar la carga.
 */
internal suspend fun restaurarSesion(estado: EstadoApp) {
    if (!estado.api.tieneSesion) return
    runCatching { estado.api.yo() }.onSuccess { estado.entrar(it) }
    // Reached whether yo() succeeded or failed, ending the loading state.
    estado.cargandoSesion = false
}
