package com.galtetra.app

import androidx.compose.runtime.MutableState

/** Borra un gasto propio y fuerza la recarga; si falla, deja el mensaje en [error]. */
suspend fun borrarMiGasto(
    estado: EstadoApp,
    gasto: MiGasto,
    recarga: MutableState<Int>,
    error: MutableState<String?>,
) {
    // Only gasto.id is sent; success bumps recarga, while failure keeps it and stores the message.
    runCatching { estado.api.borrarMiGasto(gasto.id) }
        .onSuccess { recarga.value += 1 }
        .onFailure { error.value = mensajeDeError(it) }
}
