package com.galtetra.app

import kotlinx.serialization.Serializable

/** Cuerpo para resolver una cancelación. */
@Serializable
data class ResolverCancelacion(val aceptar: Boolean, val respuesta: String? = null)
