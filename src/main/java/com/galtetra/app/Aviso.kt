package com.galtetra.app

import kotlinx.serialization.Serializable

// Un aviso/novedad
@Serializable
data class Aviso(
    val id: Long,
    val tipo: String,
    val titulo: String,
    val texto: String,
    val ref: Int? = null,
    val creado: String = ""
)
