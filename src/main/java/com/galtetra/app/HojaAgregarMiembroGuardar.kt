/*
 * Sends a new member built from the form fields; on success the sheet closes through cerrar, and
 * any thrown failure becomes the error message instead.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

suspend fun hojaAgregarMiembroGuardar(
    app: EstadoApp,
    nombre: MutableState<String>,
    email: MutableState<String>,
    rol: MutableState<String>,
    pass: MutableState<String>,
    cerrar: () -> Unit,
    error: MutableState<String>
) {
    runCatching {
        // A blank password is sent as null.
        app.api.agregarMiembro(
            NuevoMiembro(
                nombre.value.trim(),
                email.value.trim(),
                rol.value,
                pass.value.ifBlank { null }
            )
        )
    }.onSuccess { cerrar() }
        .onFailure { error.value = mensajeDeError(it) }
}
