package com.galtetra.app

import kotlinx.serialization.Serializable

// Consumo de almacenamiento vs. límite del plan.
@Serializable
data class EspacioPlan(val usado_mb: Double, val limite_mb: Int)
