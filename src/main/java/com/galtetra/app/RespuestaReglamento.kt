/*
 * Serializable reply pairing a required yes/no flag with an optional comment.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespuestaReglamento(val acepta: Boolean, val comentario: String? = null)
