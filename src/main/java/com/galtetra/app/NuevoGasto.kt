package com.galtetra.app

import kotlinx.serialization.Serializable

// ============================================================
// DATA CLASSES
// ============================================================

// Gastos operativos
@Serializable
data class NuevoGasto(
    val categoria: String,
    val concepto: String,
    val monto: Double
)
