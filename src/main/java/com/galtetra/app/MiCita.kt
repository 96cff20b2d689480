package com.galtetra.app

import kotlinx.serialization.Serializable

// ── Estructuras de datos ──────────────────────────────────────

@Serializable
data class MiCita(
    val id: Int,
    val inicio: String,
    val estado: String,
    val colaborador: String,
    val servicio: String? = null
)
