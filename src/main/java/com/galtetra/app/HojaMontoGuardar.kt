/*
 * Saves option, trimmed concept and amount through the callback; any failure becomes the error
 * message.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

suspend fun hojaMontoGuardar(guardar: suspend (String, String, Double) -> Unit, m: Double?, opcion: MutableState<String>, concepto: MutableState<String>, error: MutableState<String>) {
    // A null amount is saved as 0.0.
    runCatching { guardar(opcion.value, concepto.value.trim(), m ?: 0.0) }
        .onFailure { error.value = mensajeDeError(it) }
}
