package com.galtetra.app

/** Extraída de HojaCancelarCobro: pide cancelar un cobro. La respuesta dice si
 *  se canceló sola o si lo tiene que confirmar la otra parte. */
internal suspend fun pedir(
    app: EstadoApp,
    c: Cobro,
    motivo: String,
    detalle: String,
    terminar: (String) -> Unit,
    mostrarError: (String) -> Unit,
) {
    runCatching {
        // A blank detail is sent as null, and surrounding whitespace is trimmed first.
        app.api.pedirCancelacion(c.id, motivo, detalle.trim().takeIf { it.isNotBlank() })
    }.onSuccess {
        // The message depends on automatica; on failure only mostrarError runs.
        terminar(
            if (it.automatica) "Cobro cancelado."
            else "Listo: la otra parte lo tiene que confirmar. Mientras, el cobro sigue contando.",
        )
    }.onFailure { mostrarError(it.mensajeDeError()) }
}
