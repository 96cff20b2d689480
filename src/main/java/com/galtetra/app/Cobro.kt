/*
 * Holds one serializable charge record with defaults for optional fields, plus a cancellation flag
 * derived from its status text.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Fields without defaults, such as id and creado, must be present when decoding.
 */
@Serializable
data class Cobro(
    val id: Int,
    val concepto: String,
    val monto: Double,
    val metodo: String,
    val estado: String,
    val nota: String? = null,
    val creado: String,
    val clienta: ClientaRef? = null,
    val registro: String? = null,
    val propina: Double = 0.0,
    val colaborador: Ref? = null,
    val servicio: Ref? = null,
    val comision: Double? = null,
    val propina_colab: Double? = null,
    val cobrado_por: String = "salon",
    val cancelacion: CancelRef? = null
) {
    /**
     * Recomputed on each read and not serialized; true only for the exact, case-sensitive status
     * "cancelado".
     */
    val cancelado: Boolean get() = estado == "cancelado"
}
