package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Wrapper; decodes a body whose single key "compra" holds a ResumenCompra.
 */
@Serializable data class RespCompra(val compra: ResumenCompra)
