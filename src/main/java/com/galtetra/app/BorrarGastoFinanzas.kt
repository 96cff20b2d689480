package com.galtetra.app

import androidx.compose.runtime.MutableState

/** Borra el gasto y fuerza la recarga; si falla, deja el mensaje en [error]. */
suspend fun borrarGastoFinanzas(
    estado: EstadoApp,
    id: Int,
    recarga: MutableState<Int>,
    error: MutableState<String?>,
) {
    // Only success increments recarga to trigger the reload; a failure leaves it unchanged and
    // only sets error.
    runCatching { estado.api.borrarGasto(id) }
        .onSuccess { recarga.value += 1 }
        .onFailure { error.value = mensajeDeError(it) }
}
