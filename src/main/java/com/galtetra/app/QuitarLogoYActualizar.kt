/*
 * Calls quitarLogo, then refetches usuario; a throw leaves usuario unchanged.
 */
package com.galtetra.app

internal suspend fun quitarLogoYActualizar(estado: EstadoApp) {
    estado.api.quitarLogo()
    estado.usuario = estado.api.yo()
}
