package com.galtetra.app

import androidx.compose.runtime.MutableState

// Alta rápida de una clienta nueva desde "elegir clienta" y, si va bien,
// seleccionarla al instante.
suspend fun elegirClientaAlta(
    app: EstadoApp,
    nombre: MutableState<String>,
    telefono: MutableState<String>,
    cambiar: (Ref?) -> Unit,
    alta: MutableState<Boolean>,
    buscar: MutableState<String>,
    error: MutableState<String>,
    guardando: MutableState<Boolean>
) {
    runCatching {
        val n = nombre.value.trim()
        // A blank phone is sent as null rather than as an empty string.
        val tel = telefono.value.trim().ifBlank { null }
        app.api.crearClienta(NuevaClienta(n, tel))
    }.onSuccess { nueva ->
        // Antes de elegirla: al elegirla, esta parte de la hoja se va (y su corrutina con ella).
        app.refrescarSesion()  // la barra del plan cuenta las clientas
        cambiar(Ref(nueva.id, nueva.nombre))
        alta.value = false
        buscar.value = ""
        nombre.value = ""
        telefono.value = ""
        // Clearing this forces the next list load to include the new clienta.
        app.clientas = null  // invalida la lista de clientas cargada
    }.onFailure { error.value = mensajeDeError(it) }
    // Runs after both success and failure, so the saving state always ends.
    guardando.value = false
}
