/*
 * Serializable reminder tallies; each of the five counters defaults to zero when absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class ResumenRecordatorios(
    val enviados: Int = 0,
    val total: Int = 0,
    val confirmadas: Int = 0,
    val cambios: Int = 0,
    val sin_telefono: Int = 0,
)
