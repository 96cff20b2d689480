package com.galtetra.app

import kotlinx.serialization.Serializable

// Detalle de lo encontrado en la compra: id, cantidad y precio.
@Serializable
data class EncontradoCompra(val id: Int, val cantidad: Double, val precio: Double)
