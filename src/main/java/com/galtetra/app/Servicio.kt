package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Servicio(
    val id: Int,
    val nombre: String,
    val categoria: String? = null,
    val duracion_min: Int,
    val precio: Double,
    val modo_precio: String,
    val activo: Boolean = true,
    val colaboradores: List<ServColab> = emptyList(),
    // Datos de costeo (opcionales)
    val costo_insumos: Double? = null,
    val mi_precio: Double? = null,
) {
    // Precio efectivo del colaborador indicado; si no hay coincidencia, el precio base
    fun precioPara(idColab: Int?): Double {
        // A null id never matches and gives the base price; if ids repeat, the first collaborator
        // in the list wins.
        val c = colaboradores.find { idColab != null && it.id == idColab }
        return c?.precio_efectivo ?: precio
    }
}
