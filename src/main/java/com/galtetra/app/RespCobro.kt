/*
 * Serializable wrapper whose single field, cobro, holds one Cobro value.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class RespCobro(val cobro: Cobro)
