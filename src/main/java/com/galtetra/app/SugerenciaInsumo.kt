package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Un producto propuesto para dar de alta como insumo; [unidad] y [precio] son opcionales.
 */
@Serializable
data class SugerenciaInsumo(val producto: String, val unidad: String? = null, val precio: Double? = null)
