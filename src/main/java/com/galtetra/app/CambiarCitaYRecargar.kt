package com.galtetra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun cambiarCitaYRecargar(app: EstadoApp, cita: Cita, nuevoEstado: String, recarga: MutableState<Int>) {
    runCatching { app.api.cambiarCita(cita.id, nuevoEstado) }
        // A failure is shown as a notice; a cancellation is passed on.
        .onFailure { if (it is CancellationException) throw it; app.avisar(mensajeDeError(it)) }
    // Bumped even when the call failed, so the list always reloads.
    recarga.value = recarga.value + 1
}
