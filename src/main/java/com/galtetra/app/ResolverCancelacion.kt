package com.galtetra.app

/** Extraída de PantallaPorResolver: acepta una cancelación. */
private suspend fun confirmar(app: EstadoApp, c: Cancelacion) {
    // true means accept; any API error propagates to the caller.
    app.api.resolverCancelacion(c.id, true, null)
}
