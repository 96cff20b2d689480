/*
 * Logs in with the form fields. Success enters the app and clears the password, and failure sets
 * an error message.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

internal suspend fun pantallaLoginEntrar(
    estado: EstadoApp,
    email: MutableState<String>,
    pass: MutableState<String>,
    errorState: MutableState<String?>,
    enviando: MutableState<Boolean>,
) {
    runCatching { estado.api.login(email.value, pass.value, estado.dispositivo) }
        .onSuccess { usuario ->
            estado.entrar(usuario)
            pass.value = ""
        }.onFailure {
            errorState.value = mensajeDeError(it)
        }
    // Runs after either outcome, because runCatching keeps failures from escaping.
    enviando.value = false
}
