/*
 * Calls cambiarMascota with the key, refetches usuario via yo(), then sets the current mascota's
 * saludo to false.
 */
package com.galtetra.app

internal suspend fun cambiarMascotaYActualizar(estado: EstadoApp, clave: String) {
    estado.api.cambiarMascota(clave)
    estado.usuario = estado.api.yo()
    estado.mascota?.saludo = false
}
