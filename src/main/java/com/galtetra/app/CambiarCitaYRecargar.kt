package com.galtetra.app

import androidx.compose.runtime.MutableState

suspend fun cambiarCitaYRecargar(app: EstadoApp, cita: Cita, nuevoEstado: String, recarga: MutableState<Int>) {
    runCatching { app.api.cambiarCita(cita.id, nuevoEstado) }
    // Bumped even when the call failed, so the list always reloads.
    recarga.value = recarga.value + 1
}
