/*
 * Serializable response wrapper holding the incidencias list of Incidencia.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespIncidencias(val incidencias: List<Incidencia>)
