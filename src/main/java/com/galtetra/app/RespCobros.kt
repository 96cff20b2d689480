/*
 * Serializable holder for a dia string, its Cobro list and a total.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Input may omit propinas; kotlinx.serialization then uses the 0.0 default.
 */
@Serializable data class RespCobros(val dia: String, val total: Double, val cobros: List<Cobro>, val propinas: Double = 0.0)
