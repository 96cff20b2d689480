/*
 * Serializable value type carrying two required strings plus optional extras that fall back to
 * defaults.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Decoding may omit every field except clave and nombre, because each other field has a default.
 */
@Serializable
data class PlanInfo(val clave: String, val nombre: String, val bloqueos: Map<String, String> = emptyMap(),
                    val clientas: UsoPlan? = null, val espacio: EspacioPlan? = null,
                    val en_prueba: Boolean = false, val prueba_hasta: String? = null,
                    val dias_restantes: Int? = null)
