/*
 * Holds one serializable purchase line, with planned quantity and price against what was actually
 * recorded; the line total and per-unit price gap are recomputed on each read.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class ItemEnCompra(
    val id: Int,
    val producto: String,
    val cantidadPlan: Double,
    val unidad: String? = null,
    val precioPlan: Double? = null,
    val ultimoPrecio: Double? = null,
    val deAqui: Boolean = true,
    val estado: String = "pendiente",
    val cantidad: Double = cantidadPlan,
    val precio: Double? = null,
) {
    /**
     * An unset precio counts as zero, so 3 units with no price total 0.0.
     */
    val total: Double get() = cantidad * (precio ?: 0.0)
    /** Diferencia del precio pagado vs el plan/ultimo, por unidad (null si no hay referencia). */
    val diferenciaUnidad: Double?
        get() {
            val p = precio ?: return null
            // precioPlan wins; ultimoPrecio is used only when no planned price exists, e.g. paid
            // 2.5 against plan 2.0 gives 0.5.
            val ref = precioPlan ?: ultimoPrecio ?: return null
            return p - ref
        }
}
