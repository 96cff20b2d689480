package com.galtetra.app

/**
 * Pasa el pendiente al estado "terminado".
 */
suspend fun marcarTerminado(estado: EstadoApp, p: Pendiente) {
    // Failures from cambiarPendiente reach the caller, because nothing is caught here.
    estado.api.cambiarPendiente(p.id, "terminado")
}
