package com.galtetra.app

import kotlinx.serialization.Serializable

/** GET /cursos/{id}: el curso y sus unidades con lecciones. */
@Serializable
data class CursoDetalle(val curso: CursoResumen, val unidades: List<UnidadCurso> = emptyList())
