/*
 * Serializable data class pairing a dia string with its Recordatorio list and ResumenRecordatorios
 * summary.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespRecordatorios(
    val dia: String,
    val recordatorios: List<Recordatorio>,
    val resumen: ResumenRecordatorios
)
