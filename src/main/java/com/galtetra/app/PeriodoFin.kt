package com.galtetra.app

// Período con nombre y rango de fechas (desde/hasta)
data class PeriodoFin(val nombre: String, val desde: String, val hasta: String)
