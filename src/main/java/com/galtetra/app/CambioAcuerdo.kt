package com.galtetra.app

import kotlinx.serialization.Serializable

/** Una propuesta de cambio de acuerdo. */
@Serializable
data class CambioAcuerdo(
    val acuerdo: AcuerdoParcial,
)
