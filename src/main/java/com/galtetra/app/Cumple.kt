/*
 * Serializable record pairing an integer id with nombre and cumpleanos strings.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class Cumple(val id: Int, val nombre: String, val cumpleanos: String)
