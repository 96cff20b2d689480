package com.galtetra.app

import androidx.compose.runtime.Composable

@Composable
fun PantallaCobros(estado: EstadoApp) {
    Titulo("PantallaCobros")
}

@Composable
fun HojaCobro(estado: EstadoApp) {
    Titulo("HojaCobro")
}

@Composable
fun FilaCobro(cobro: Cobro, voz: Voz, onClick: () -> Unit) {
    Titulo("FilaCobro")
}

@Composable
fun PantallaPorResolver(estado: EstadoApp) {
    Titulo("PantallaPorResolver")
}
