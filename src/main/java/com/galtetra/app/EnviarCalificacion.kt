package com.galtetra.app

/** Extraída de HojaCalificar: manda la calificación de una visita.
 *  Al éxito cierra la hoja; si falla, muestra el error. */
internal suspend fun enviar(
    app: EstadoApp,
    v: Visita,
    estrellas: Int,
    comentario: String,
    conNombre: Boolean,
    cerrar: (Boolean) -> Unit,
    mostrarError: (String) -> Unit,
    alTerminar: () -> Unit,
) {
    runCatching {
        app.api.calificar(
            NuevaCalificacion(
                reservaId = v.id,
                estrellas = estrellas,
                // El comentario va nulo si la persona no dejó nada.
                comentario = comentario.trim().takeIf { it.isNotBlank() },
                anonimo = !conNombre,
            ),
        )
    }.onSuccess {
        // Only reached when calificar returns without throwing.
        cerrar(true)
    }.onFailure { mostrarError(it.mensajeDeError()) }
    // Runs after success and failure alike, because runCatching keeps the error inside this
    // function.
    alTerminar()
}
