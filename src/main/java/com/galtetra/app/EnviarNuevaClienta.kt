/*
 * Creates a client from the form fields, trimming the text and sending a blank phone or email as
 * null. On success it clears estado.inicio and refreshes the session. It then hands the created
 * Clienta to cerrar. On failure it shows the error text.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

internal suspend fun enviarNuevaClienta(
    estado: EstadoApp,
    cumpleIso: String,
    nombre: MutableState<String>,
    telefono: MutableState<String>,
    email: MutableState<String>,
    privada: MutableState<Boolean>,
    cerrar: (Clienta) -> Unit,
    error: MutableState<String>,
    enviando: MutableState<Boolean>,
) {
    runCatching {
        estado.api.crearClienta(
            NuevaClienta(
                nombre.value.trim(),
                telefono.value.trim().ifBlank { null },
                email.value.trim().ifBlank { null },
                cumpleIso,
                privada.value,
            ),
        )
    }.onSuccess {
        estado.inicio = null
        // The plan bar counts the clients: the session user is read again first.
        estado.refrescarSesion()
        cerrar(it)
    }.onFailure { error.value = mensajeDeError(it) }
    // Runs after success and failure alike, because runCatching catches the error.
    enviando.value = false
}
