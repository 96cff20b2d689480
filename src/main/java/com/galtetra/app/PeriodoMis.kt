package com.galtetra.app

import kotlinx.serialization.Serializable

// Período con rango de fechas y cantidad de días (1 si no viene)
@Serializable
data class PeriodoMis(val desde: String, val hasta: String, val dias: Int = 1)
