package com.galtetra.app

/**
 * Rechazar.
 *
 * Resuelve la incidencia en el servidor.
 */
internal class PantallaIncidenciasRechazar(
    private val estado: EstadoApp,
    private val incidencia: Incidencia,
) {
    suspend operator fun invoke() {
        // Same call as approving, only with the "rechazada" status string.
        estado.api.resolverIncidencia(incidencia.id, "rechazada")
    }
}
