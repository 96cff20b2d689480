package com.galtetra.app

import kotlinx.serialization.Serializable

/** Respuesta con el plan actual + catálogo. */
@Serializable
data class RespPlanes(
    val actual: PlanInfo,
    val planes: List<PlanCatalogo>,
    val prueba_usada: Boolean = false,
    val dias_prueba: Int = 14,
    val puede_cambiar: Boolean = false,
)
