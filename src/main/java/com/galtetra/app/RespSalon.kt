package com.galtetra.app

import kotlinx.serialization.Serializable

// --- Respuesta envoltorio: salón ---

@Serializable
data class RespSalon(val salon: Salon)
