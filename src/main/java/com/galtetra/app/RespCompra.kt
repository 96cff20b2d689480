package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * File-private wrapper; decodes a body whose single key "compra" holds a ResumenCompra.
 */
@Serializable private data class RespCompra(val compra: ResumenCompra)
