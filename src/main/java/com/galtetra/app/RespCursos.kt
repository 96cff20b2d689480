/*
 * Serializable wrapper for course summaries; a missing cursos field decodes as an empty list.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespCursos(val cursos: List<CursoResumen> = emptyList())
