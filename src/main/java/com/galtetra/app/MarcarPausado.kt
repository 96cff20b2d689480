package com.galtetra.app

/**
 * Pasa el pendiente al estado "pausado".
 */
suspend fun marcarPausado(estado: EstadoApp, p: Pendiente) {
    // Same call as the other status changes; only the status string differs.
    estado.api.cambiarPendiente(p.id, "pausado")
}
