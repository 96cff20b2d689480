/*
 * Sends a rejection of the rules with the text in cState as its comment, storing any failure
 * message in errorState.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

internal class ReglamentoResponderRechazar(
    private val estado: EstadoApp,
    private val cState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val recargaState: MutableState<Int>,
) {
    suspend fun invoke() {
        // cState is read when invoke runs and may still be null.
        runCatching { estado.api.responderReglamento(false, cState.value) }
            .onFailure { errorState.value = it.mensajeDeError() }
        // Runs whether or not the call failed, which triggers a reload.
        recargaState.value++
    }
}
