package com.galtetra.app

/** Extraída de PantallaPorResolver: acepta una propuesta. */
private suspend fun aceptar(app: EstadoApp, p: Propuesta) {
    // No runCatching here, so any API error reaches the caller.
    app.api.resolverPropuesta(p.id, "aceptar", null)
}
