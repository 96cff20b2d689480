package com.galtetra.app

import kotlinx.serialization.Serializable

/** Clienta referida desde un cobro. */
@Serializable
data class ClientaRef(val id: Int, val nombre: String, val telefono: String? = null)
