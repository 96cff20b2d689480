package com.galtetra.app

import androidx.compose.runtime.MutableState

/**
 * Borra el insumo en el servidor; si falla, deja el mensaje en [error].
 * @param recarga contador que se incrementa al terminar para refrescar la lista.
 */
suspend fun quitarInsumo(
    estado: EstadoApp,
    insumo: Insumo,
    error: MutableState<String?>,
    recarga: MutableState<Int>,
) {
    runCatching { estado.api.borrarInsumo(insumo.id) }
        .onFailure { error.value = it.mensajeDeError() }
    // Incremented after both success and failure, so the list refreshes either way.
    recarga.value += 1
}
