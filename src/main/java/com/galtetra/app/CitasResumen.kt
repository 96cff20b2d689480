/*
 * Serializable appointment counts: total, attended and cancelled, each defaulting to 0.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class CitasResumen(val total: Int = 0, val atendidas: Int = 0, val canceladas: Int = 0)
