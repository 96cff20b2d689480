/*
 * Removes the user's photo by id, then refetches usuario through yo().
 */
package com.galtetra.app

internal suspend fun quitarFotoYActualizar(estado: EstadoApp, u: Usuario) {
    estado.api.quitarFoto(u.id)
    estado.usuario = estado.api.yo()
}
