package com.galtetra.app

import kotlinx.serialization.Serializable

// Modelo serializable de un proveedor.

@Serializable
data class Proveedor(
    val id: Int,
    val nombre: String,
    val telefono: String? = null,
    val direccion: String? = null,
    val que_vende: String? = null,
    val foto: String? = null,
    val activo: Boolean = true,
    val pendientes: Int = 0,
    val estimado: Double = 0.0,
)
