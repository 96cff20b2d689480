package com.galtetra.app

import androidx.compose.runtime.Composable

@Composable
fun PantallaClientas(estado: EstadoApp) {
    Titulo("PantallaClientas")
}

@Composable
fun FichaClienta(estado: EstadoApp, id: Int) {
    Titulo("FichaClienta")
}

@Composable
fun HojaNuevaClienta(estado: EstadoApp) {
    Titulo("HojaNuevaClienta")
}

@Composable
fun PantallaMisVisitas(estado: EstadoApp) {
    Titulo("PantallaMisVisitas")
}
