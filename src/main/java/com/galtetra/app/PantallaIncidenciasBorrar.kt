package com.galtetra.app

/**
 * Borrar.
 *
 * Borra la incidencia en el servidor.
 */
internal class PantallaIncidenciasBorrar(
    private val estado: EstadoApp,
    private val incidencia: Incidencia,
) {
    suspend operator fun invoke() {
        // Deletes by id only; any failure propagates to the caller.
        estado.api.borrarIncidencia(incidencia.id)
    }
}
