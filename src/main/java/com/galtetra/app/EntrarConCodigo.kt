package com.galtetra.app

/**
 * Si hay un código de entrada pendiente, lo canjea por una sesión
 * usando el identificador de este dispositivo.
 */
internal suspend fun entrarConCodigo(estado: EstadoApp) {
    val codigo = estado.codigoEntrada ?: return
    // Cleared before redeeming, so a code is tried only once, even when redemption fails.
    estado.codigoEntrada = null
    estado.cargandoSesion = true
    runCatching { estado.api.canjear(codigo, estado.dispositivo) }
        .onSuccess { estado.entrar(it) }
        .onFailure { estado.avisoEntrada = mensajeDeError(it) }
    estado.cargandoSesion = false
}
