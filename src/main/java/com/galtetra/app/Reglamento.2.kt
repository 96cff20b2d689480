package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * `publicado` becomes null and `reglas` empty when missing from the data.
 */
@Serializable
data class Reglamento(val id: Int, val version: Int, val titulo: String, val texto: String, val estado: String, val publicado: String? = null, val reglas: List<ReglaLigada> = emptyList())
