package com.galtetra.app

import kotlinx.serialization.Serializable

/** Un insumo marcado como comprado, con lo que se pagó. */
@Serializable
data class CompraInsumo(val id: Int, val pagado: Double? = null)
