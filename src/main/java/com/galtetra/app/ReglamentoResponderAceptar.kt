/*
 * Sends an acceptance of the rules, with no comment, to the API and records any failure message in
 * errorState.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

internal class ReglamentoResponderAceptar(
    private val estado: EstadoApp,
    private val errorState: MutableState<String?>,
    private val recargaState: MutableState<Int>,
) {
    suspend fun invoke() {
        runCatching { estado.api.responderReglamento(true, null) }
            .onFailure { errorState.value = it.mensajeDeError() }
        // Runs even after a failure, so a reload always follows.
        recargaState.value++
    }
}
