package com.galtetra.app

/**
 * Aprobar.
 *
 * Resuelve la incidencia en el servidor.
 */
internal class PantallaIncidenciasAprobar(
    private val estado: EstadoApp,
    private val incidencia: Incidencia,
) {
    suspend operator fun invoke() {
        // Failures are not caught here; they propagate to the caller.
        estado.api.resolverIncidencia(incidencia.id, "aprobada")
    }
}
