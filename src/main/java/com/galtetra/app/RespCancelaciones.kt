/*
 * Models a serializable response whose single property, cancelaciones, holds a list of
 * Cancelacion.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespCancelaciones(val cancelaciones: List<Cancelacion>)
