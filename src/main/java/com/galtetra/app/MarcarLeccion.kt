/*
 * Sends comp and seg for leccion.id through avanceLeccion; any failure is discarded silently.
 */
package com.galtetra.app

suspend fun marcarLeccion(estado: EstadoApp, leccion: Leccion, comp: Boolean, seg: Int) {
    runCatching { estado.api.avanceLeccion(leccion.id, AvanceLeccion(comp, seg)) }
}
