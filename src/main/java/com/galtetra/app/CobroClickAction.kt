/*
 * Click handler that puts its payment into the shared detail state.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

internal class CobroClickAction(
    private val cobro: Cobro,
    private val detalle: MutableState<Cobro?>,
) : Function0<Unit> {
    override fun invoke() {
        detalle.value = cobro
    }
}
