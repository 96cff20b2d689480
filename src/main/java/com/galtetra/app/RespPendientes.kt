/*
 * kotlinx.serialization model wrapping a required list of Pendiente under pendientes.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespPendientes(val pendientes: List<Pendiente>)
