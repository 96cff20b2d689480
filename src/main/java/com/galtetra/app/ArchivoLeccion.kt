/*
 * Pairs url and nombre strings in a kotlinx-serializable value compared field by field.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class ArchivoLeccion(val url: String, val nombre: String)
