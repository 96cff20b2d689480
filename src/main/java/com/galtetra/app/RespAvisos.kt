/*
 * Models a serializable response whose single property, avisos, holds a list of Aviso.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespAvisos(val avisos: List<Aviso>)
