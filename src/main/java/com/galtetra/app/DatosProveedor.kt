package com.galtetra.app

import kotlinx.serialization.Serializable

// Datos básicos de un proveedor
@Serializable
data class DatosProveedor(
    val nombre:    String,
    val telefono:  String = "",
    val direccion: String = "",
    val que_vende: String = ""
)
