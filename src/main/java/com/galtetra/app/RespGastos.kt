/*
 * Serializable wrapper for a gastos list of GastoNegocio, empty when decoded input omits it.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespGastos(val gastos: List<GastoNegocio> = emptyList())
