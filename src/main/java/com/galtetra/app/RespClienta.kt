/*
 * Serializable wrapper that pairs one Clienta with lists of Cobro and Cita.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so input without them still decodes.
 */
@Serializable data class RespClienta(val clienta: Clienta, val cobros: List<Cobro> = emptyList(), val citas: List<Cita> = emptyList())
