package com.galtetra.app

import kotlinx.serialization.Serializable

/** Un día con sus cobros y total. */
@Serializable
data class FinDia(
    val dia: String,
    val cobros: Int,
    val total: Double,
)
