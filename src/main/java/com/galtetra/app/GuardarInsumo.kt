/*
 * Creates or edits an insumo from the form's text fields, then calls listo and cerrar, or puts the
 * error message in error if the API call throws.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

suspend fun guardarInsumo(
    insumo: Insumo?,
    app: EstadoApp,
    producto: MutableState<String>,
    cantidad: MutableState<String>,
    unidad: MutableState<String>,
    precio: MutableState<String>,
    prov: MutableState<Int?>,
    listo: () -> Unit,
    cerrar: () -> Unit,
    error: MutableState<String>,
) {
    runCatching {
        val api = app.api
        // A null insumo means a new record; otherwise the existing record is edited by its id.
        if (insumo == null) {
            // On creation a blank unit is sent as null, a quantity that numero cannot read becomes
            // 0.0, and the price stays null when numero returns null.
            api.crearInsumo(
                NuevoInsumo(
                    producto = producto.value.trim(),
                    cantidad = numero(cantidad.value) ?: 0.0,
                    unidad = unidad.value.trim().ifBlank { null },
                    precio = numero(precio.value),
                    id_proveedor = prov.value,
                )
            )
        } else {
            // Editing sends the trimmed unit even when it is blank, and sends a missing supplier
            // as 0 rather than null.
            api.editarInsumo(
                insumo.id,
                EditarInsumo(
                    producto = producto.value.trim(),
                    cantidad = numero(cantidad.value) ?: 0.0,
                    unidad = unidad.value.trim(),
                    precio = numero(precio.value),
                    id_proveedor = prov.value ?: 0,
                )
            )
        }
    }.onSuccess { listo(); cerrar() }.onFailure { error.value = mensajeDeError(it) }
}
