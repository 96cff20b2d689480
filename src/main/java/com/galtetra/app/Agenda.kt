package com.galtetra.app

import androidx.compose.runtime.Composable

@Composable
fun PantallaAgenda(estado: EstadoApp) {
    Titulo("PantallaAgenda")
}

@Composable
fun HojaNuevaCita(estado: EstadoApp) {
    Titulo("HojaNuevaCita")
}

@Composable
fun PantallaPreguntas(estado: EstadoApp) {
    Titulo("PantallaPreguntas")
}
