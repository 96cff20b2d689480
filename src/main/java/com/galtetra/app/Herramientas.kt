package com.galtetra.app

import androidx.compose.runtime.Composable

@Composable
fun PantallaServicios(estado: EstadoApp) {
    Titulo("PantallaServicios")
}

@Composable
fun PantallaInsumos(estado: EstadoApp) {
    Titulo("PantallaInsumos")
}

@Composable
fun PantallaProveedores(estado: EstadoApp) {
    Titulo("PantallaProveedores")
}

@Composable
fun PantallaPendientes(estado: EstadoApp) {
    Titulo("PantallaPendientes")
}
