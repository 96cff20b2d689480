/*
 * Undoes a back-handler registration when its Compose effect is disposed, by removing handler h
 * from estado.manejadoresAtras.
 */
package com.galtetra.app

import androidx.compose.runtime.DisposableEffectResult

internal class AtrasLocalDispose(private val estado: EstadoApp, private val h: () -> Unit) : DisposableEffectResult {
    override fun dispose() { estado.manejadoresAtras.remove(h) }
}
