/*
 * Stores the photo the user picked in foto, and does nothing when there is no selector or no pick.
 */
package com.galtetra.app

import androidx.compose.runtime.MutableState

suspend fun elegirFotoProveedor(app: EstadoApp, foto: MutableState<ImagenElegida?>) {
    val selector = app.selector ?: return
    selector.elegir()?.let { foto.value = it }
}
