/*
 * Sends a reject decision for a proposal; the second function then reloads the collaborator's
 * record into ficha.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

/** Extraída de PantallaPorResolver: rechaza una propuesta. */
internal suspend fun rechazar(app: EstadoApp, p: Propuesta) {
    app.api.resolverPropuesta(p.id, "rechazar", null)
}

suspend fun rechazarPropuesta(
    app: EstadoApp,
    propuesta: Propuesta,
    idColaborador: Int,
    ficha: MutableState<FichaColaborador?>
) {
    // Exceptions from either call are captured and the result is discarded; ficha is updated only
    // after the reject call succeeds.
    runCatching {
        app.api.resolverPropuesta(propuesta.id, "rechazar", null)
        ficha.value = app.api.colaborador(idColaborador)
    }
}
