/*
 * Serializable single optional text reply; an absent field decodes to null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespuestaTexto(val respuesta: String? = null)
