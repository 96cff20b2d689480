package com.galtetra.app

import kotlinx.serialization.Serializable

// Resumen de un período: cantidad de cobros, total y propinas.
@Serializable
data class Periodo(val cobros: Int, val total: Double, val propinas: Double = 0.0)
