package com.galtetra.app

import kotlinx.serialization.Serializable

/** Cambio parcial de un Acuerdo: solo viajan los campos no nulos. */
@Serializable
data class AcuerdoParcial(
    val tipo: String? = null,
    val comision_pct: Double? = null,
    val base_comision: String? = null,
    val sueldo: Double? = null,
    val renta: Double? = null,
    val periodo: String? = null,
    val propina_pct: Double? = null,
    val cupo_privadas: Int? = null,
    val atiende: Boolean? = null,
    val cobra: String? = null,
)
