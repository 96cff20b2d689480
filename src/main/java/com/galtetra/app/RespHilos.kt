/*
 * Serializable response wrapper holding the hilos list of Hilo.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespHilos(val hilos: List<Hilo>)
