/*
 * Tracks a purchase in progress and derives running totals from each item's state string
 * ("pendiente", "encontrado" or "no"). pedido turns it into the request to send.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class CompraEnCurso(
    val uuid: String,
    val idProveedor: Int? = null,
    val proveedor: String? = null,
    val items: List<ItemEnCompra>,
    val extras: List<ExtraCompra> = emptyList()
) {
    /**
     * Counts items that are deAqui or already found, and treats a missing planned price as 0.
     */
    val planeado: Double
        get() = items.filter { it.deAqui || it.estado == "encontrado" }
            .sumOf { (it.precioPlan ?: 0.0) * it.cantidadPlan }
    val llevas: Double
        get() = items.filter { it.estado == "encontrado" }.sumOf { it.total } + extras.sumOf { it.cantidad * it.precio }
    /**
     * A found item with no planned price adds its actual total instead.
     */
    val planeadoDeLoQueLlevas: Double
        get() = items.filter { it.estado == "encontrado" }.sumOf { it.precioPlan?.times(it.cantidadPlan) ?: it.total }
    val sinMarcar: Int
        get() = items.count { it.deAqui && it.estado == "pendiente" }
    val hayAlgo: Boolean
        get() = items.any { it.estado != "pendiente" } || extras.isNotEmpty()

    /**
     * Found items are sent with a price of 0.0 when it is null, and items marked "no" are sent by
     * id only. Pending items are left out.
     */
    fun pedido() = PedirCompra(
        uuid,
        idProveedor,
        items.filter { it.estado == "encontrado" }
            .map { EncontradoCompra(it.id, it.cantidad, it.precio ?: 0.0) },
        items.filter { it.estado == "no" }.map { it.id },
        extras,
    )
}
