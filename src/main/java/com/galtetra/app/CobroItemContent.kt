package com.galtetra.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Row content for each payment in the lazy payment list; tapping opens its detail.
internal fun cobroItemContent(
    items: List<Cobro>,
    estado: EstadoApp,
    detalleDelegate: MutableState<Cobro?>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val c = items[i]
    FilaCobro(
        c,
        voz = estado.voz,
        onClick = remember(c) { CobroClickAction(c, detalleDelegate) }
    )
}
