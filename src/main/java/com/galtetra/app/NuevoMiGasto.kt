package com.galtetra.app

import kotlinx.serialization.Serializable

// ── Mis Gastos (personal) ─────────────────────────────────────────────────────
@Serializable
data class NuevoMiGasto(
    val categoria: String,
    val concepto:  String,
    val monto:     Double
)
