/*
 * Sets the theme by its clave, then refetches usuario through yo().
 */
package com.galtetra.app

internal suspend fun cambiarTemaYActualizar(estado: EstadoApp, t: TemaVisual) {
    estado.api.cambiarTema(t.clave)
    estado.usuario = estado.api.yo()
}
