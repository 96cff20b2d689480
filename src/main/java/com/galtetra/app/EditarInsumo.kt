/*
 * Serializable record with three required fields; precio defaults to null and id_proveedor to 0
 * when omitted.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class EditarInsumo(
    val producto     : String,
    val cantidad     : Double,
    val unidad       : String,
    val precio       : Double? = null,
    val id_proveedor : Int = 0
)
