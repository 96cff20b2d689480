/*
 * Deletes the account with the typed password. On success it runs cerrar, clears the user and
 * leaves a sign-in notice. On failure it shows the error text. enviando is reset on both paths.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

internal suspend fun confirmarEliminarCuenta(estado: EstadoApp, pass: MutableState<String>, cerrar: () -> Unit, error: MutableState<String>, enviando: MutableState<Boolean>) {
    runCatching { estado.api.eliminarCuenta(pass.value) }
        .onSuccess { cerrar(); estado.usuario = null; estado.avisoEntrada = "Tu cuenta fue eliminada." }
        .onFailure { error.value = mensajeDeError(it) }
    enviando.value = false
}
