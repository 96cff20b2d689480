/*
 * Resolves a Cancelacion through the app state's api, passing its id with false and null.
 */
package com.galtetra.app

suspend fun resolverCancelacionConfianza(estado: EstadoApp, x: Cancelacion) {
    estado.api.resolverCancelacion(x.id, false, null)
}
