package com.galtetra.app

/**
 * Pide la versión de referencia al servidor solo si todavía no se conoce.
 */
internal suspend fun cargarVersion(estado: EstadoApp) {
    if (estado.version != null) return
    // On failure version stays null, so the next call asks again.
    runCatching { estado.api.versionApp() }.onSuccess { estado.version = it }
}
