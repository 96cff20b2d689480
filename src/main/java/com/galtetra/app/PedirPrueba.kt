package com.galtetra.app

import kotlinx.serialization.Serializable

/** Pedido de prueba para un plan. */
@Serializable data class PedirPrueba(val plan: String)
