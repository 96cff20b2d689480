/*
 * Creates or updates a supplier from the trimmed form fields, then uploads any chosen photo under
 * the id the API returns. A failure in either step goes to error, and enviando is cleared at the
 * end.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

suspend fun guardarProveedor(
    p: Proveedor?,
    app: EstadoApp,
    nombre: MutableState<String>,
    telefono: MutableState<String>,
    direccion: MutableState<String>,
    queVende: MutableState<String>,
    foto: MutableState<ImagenElegida?>,
    listo: () -> Unit,
    cerrar: () -> Unit,
    error: MutableState<String>,
    enviando: MutableState<Boolean>,
) {
    runCatching {
        val datos = DatosProveedor(
            nombre = nombre.value.trim(),
            telefono = telefono.value.trim(),
            direccion = direccion.value.trim(),
            que_vende = queVende.value.trim(),
        )
        // The upload uses the id from this result, which a brand-new supplier only gets here.
        val prove = if (p == null) app.api.crearProveedor(datos) else app.api.editarProveedor(p.id, datos)
        // Si eligió una foto, se sube.
        foto.value?.let { app.api.subirFotoProveedor(prove.id, it.bytes, it.mime) }
    }.onSuccess { listo(); cerrar() }
        .onFailure { error.value = mensajeDeError(it) }
    // Reached after both outcomes, since runCatching absorbs the failure.
    enviando.value = false
}
