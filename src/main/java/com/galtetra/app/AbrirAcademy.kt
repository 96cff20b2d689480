/*
 * Opens the URI returned by entrarAcademy; a failed fetch is passed to error, while a failed open
 * is ignored.
 */
package com.galtetra.app

import androidx.compose.ui.platform.UriHandler

suspend fun abrirAcademy(estado: EstadoApp, abrir: UriHandler, error: (String) -> Unit) {
    runCatching { estado.api.entrarAcademy() }.onSuccess { runCatching { abrir.openUri(it) } }
        .onFailure { error(it.mensajeDeError()) }
}
