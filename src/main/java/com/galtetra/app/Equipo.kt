package com.galtetra.app

import androidx.compose.runtime.Composable

@Composable
fun PantallaEquipo(estado: EstadoApp) {
    Titulo("PantallaEquipo")
}
