package com.galtetra.app

import androidx.compose.runtime.Composable

@Composable
fun PantallaInicio(estado: EstadoApp) {
    Titulo("PantallaInicio")
}
