/*
 * Sends an accept decision for a proposal; the second function then reloads the collaborator's
 * record into ficha.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

/** Extraída de PantallaPorResolver: acepta una propuesta. */
internal suspend fun aceptar(app: EstadoApp, p: Propuesta) {
    app.api.resolverPropuesta(p.id, "aceptar", null)
}

suspend fun aceptarPropuesta(
    app: EstadoApp,
    propuesta: Propuesta,
    idColaborador: Int,
    ficha: MutableState<FichaColaborador?>
) {
    runCatching {
        app.api.resolverPropuesta(propuesta.id, "aceptar", null)
        // Runs only if the accept call returned without throwing, so on failure ficha keeps its
        // previous value.
        ficha.value = app.api.colaborador(idColaborador)
    }
}
