package com.galtetra.app

import kotlinx.serialization.Serializable

/** Lo que el salón le debe a la persona en el periodo abierto. */
@Serializable
data class SaldoColab(val saldo: Double = 0.0)
