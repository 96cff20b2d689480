package com.galtetra.app

import kotlinx.serialization.Serializable

// ── Crear miembro ─────────────────────────────────────────────────────────────
@Serializable
data class NuevoMiembro(
    val nombre:   String,
    val email:    String,
    val rol:      String,
    val password: String? = null
)
