/*
 * Calls cambiarSalon with the salon's id and passes its result to entrar.
 */
package com.galtetra.app

internal suspend fun cambiarSalonYEntrar(estado: EstadoApp, salon: Salon) {
    estado.entrar(estado.api.cambiarSalon(salon.id))
}
