package com.galtetra.app

import androidx.compose.runtime.MutableState
import kotlinx.datetime.LocalDateTime

/**
 * Manda lo del formulario para crear el pendiente. Si falla, deja el mensaje
 * en [errorEstado]; si sale bien, avisa con [listo] y cierra la hoja.
 */
suspend fun guardarNuevoPendiente(
    estado: EstadoApp,
    titulo: MutableState<String>,
    cuando: MutableState<LocalDateTime>,
    cadencia: MutableState<String>,
    nota: MutableState<String>,
    listo: () -> Unit,
    cerrar: () -> Unit,
    errorEstado: MutableState<String>
) {
    // Any failure goes into errorEstado, and the early return keeps the sheet open. listo and
    // cerrar run only after the request succeeds.
    try {
        estado.api.crearPendiente(
            NuevoPendiente(
                titulo.value.trim(),
                api(cuando.value),
                cadencia.value,
                // Una nota en blanco se manda como null
                nota.value.trim().ifBlank { null }
            )
        )
    } catch (e: Throwable) {
        errorEstado.value = mensajeDeError(e)
        return
    }
    listo()
    cerrar()
}
