package com.galtetra.app

/**
 * Vuelve a poner el pendiente en el estado "activo".
 */
suspend fun marcarActivo(estado: EstadoApp, p: Pendiente) {
    // Unlike guardarNuevoPendiente, errors are not caught here, so callers must handle them.
    estado.api.cambiarPendiente(p.id, "activo")
}
