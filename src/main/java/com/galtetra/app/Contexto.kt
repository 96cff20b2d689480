/*
 * Serializable modo and rol strings plus an optional Salon, defaulting to null when absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class Contexto(val modo: String, val rol: String, val salon: Salon? = null)
