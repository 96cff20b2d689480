/*
 * Serializable data record holding a key, a name, an integer price and text fields.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input when decoding.
 */
@Serializable
data class PlanCatalogo(
    val clave: String,
    val nombre: String,
    val precio: Int,
    val para: String,
    val incluye: List<String> = emptyList(),
    val es_actual: Boolean = false,
    val puede_probar: Boolean = false,
)
