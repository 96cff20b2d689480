/*
 * Holds one client record as a kotlinx-serializable data class; only id and nombre are required,
 * and every other field has a default used when its key is absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Missing flags decode as false, and the remaining optional fields decode as null.
 */
@Serializable
data class Clienta(
    val id: Int,
    val nombre: String,
    val telefono: String? = null,
    val email: String? = null,
    val cumpleanos: String? = null,
    val notas: String? = null,
    val visitas: Int? = null,
    val total: Double? = null,
    val ultima_visita: String? = null,
    val privada: Boolean = false,
    val oculta: Boolean = false,
    val colaborador: Ref? = null,
    val activa: Boolean = false,
    val ultima_interaccion: String? = null,
    val foto: String? = null
)
