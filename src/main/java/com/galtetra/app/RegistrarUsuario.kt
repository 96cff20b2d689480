/*
 * Submits the sign-up form held in Compose state through app.api.registrar, logging the user in
 * and showing a welcome on success, or setting the error text on failure.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

internal suspend fun registrarUsuario(
    app: EstadoApp,
    nombre: MutableState<String>,
    salon: MutableState<String>,
    giros: MutableState<Set<String>>,
    email: MutableState<String>,
    pass: MutableState<String>,
    telefono: MutableState<String>,
    atiende: MutableState<Boolean>,
    acepto: MutableState<Boolean>,
    error: MutableState<String>,
    enviando: MutableState<Boolean>,
) {
    runCatching {
        // Giros follow GIROS order and keep only the selected keys; if none are selected,
        // "estetica" is sent. A blank phone becomes null.
        app.api.registrar(
            Registro(
                nombre = nombre.value,
                salon = salon.value,
                giros = GIROS.map { it.first }.filter { it in giros.value }
                    .ifEmpty { listOf("estetica") },
                email = email.value,
                password = pass.value,
                telefono = telefono.value.ifBlank { null },
                atiende = atiende.value,
                acepto = acepto.value,
                dispositivo = app.dispositivo,
            )
        )
    }.onSuccess {
        app.entrar(it)
        // Uses the typed salon name when the response has no salon.
        app.bienvenida = it.nombre to (it.salon?.nombre ?: salon.value)
        app.mostrarBienvenida = true
    }.onFailure { error.value = mensajeDeError(it) }
    // Cleared after either outcome, not only on success.
    enviando.value = false
}
