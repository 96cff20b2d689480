/*
 * Archives the supplier through the API; on success it calls listo and then cerrar, and on failure
 * it puts the error message in error.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

suspend fun archivarProveedorAccion(
    app: EstadoApp,
    proveedor: Proveedor,
    listo: () -> Unit,
    cerrar: () -> Unit,
    error: MutableState<String>,
) {
    runCatching { app.api.archivarProveedor(proveedor.id) }
        .onSuccess { listo(); cerrar() }
        .onFailure { error.value = mensajeDeError(it) }
}
