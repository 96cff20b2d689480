/*
 * Serializable wrapper that holds a list of Servicio in its servicios property.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespServicios(val servicios: List<Servicio>)
