package com.galtetra.app

/** Extraída de PantallaPorResolver: rechaza una propuesta. */
private suspend fun rechazar(app: EstadoApp, p: Propuesta) {
    // Errors are not caught here; they propagate to the caller.
    app.api.resolverPropuesta(p.id, "rechazar", null)
}
