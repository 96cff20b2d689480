/*
 * Serializable pair of a categoria string and a Double total.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class CatTotal(val categoria: String, val total: Double)
