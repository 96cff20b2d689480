package com.galtetra.app

import kotlinx.serialization.Serializable

/** Extraída de PantallaPorResolver: acepta una cancelación. */
internal suspend fun confirmar(app: EstadoApp, c: Cancelacion) {
    // true means accept; any API error propagates to the caller.
    app.api.resolverCancelacion(c.id, true, null)
}

/** Cuerpo para resolver una cancelación. */
@Serializable
data class ResolverCancelacion(val aceptar: Boolean, val respuesta: String? = null)
