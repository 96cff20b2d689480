package com.galtetra.app

import kotlinx.serialization.Serializable

// ── Mensajería interna ────────────────────────────────────────────────────────
@Serializable
data class NuevoMensaje(
    val texto:   String,
    val id_para: Int? = null
)
