/*
 * Sends a service built from form fields to the API; success closes the form and bumps the reload
 * counter, while failure fills the error message.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

suspend fun crearServicio(
    app: EstadoApp,
    nombre: MutableState<String>,
    precio: MutableState<String>,
    duracion: MutableState<String>,
    categoria: MutableState<String>,
    porColaborador: MutableState<Boolean>,
    nuevo: MutableState<Boolean>,
    recarga: MutableState<Int>,
    mensajeError: MutableState<String>
) {
    val resultado = runCatching {
        // A comma price like "12,5" is read as 12.5; an unreadable price becomes 0.0 and an
        // unreadable duration becomes 60.
        app.api.crearServicio(
            NuevoServicio(
                nombre = nombre.value.trim(),
                precio = precio.value.replace(",", ".").toDoubleOrNull() ?: 0.0,
                duracion_min = duracion.value.toIntOrNull() ?: 60,
                categoria = categoria.value.ifBlank { null },
                modo_precio = if (porColaborador.value) "por_colaborador" else "global",
            )
        )
    }
    if (resultado.isSuccess) {
        nuevo.value = false
        recarga.value = recarga.value + 1
    }
    // Runs only on failure, since a success has no exception.
    resultado.exceptionOrNull()?.let { mensajeError.value = mensajeDeError(it) }
}
