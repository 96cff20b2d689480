@file:JvmName("VozKt")

package com.galtetra.app

/** La voz del usuario según el giro de su salón. */
val Usuario.voz: Voz
    get() = Voz(barberia = salon?.giro == "barberia")

/** La voz de la sesión; general si no hay usuario. */
val EstadoApp.voz: Voz
    get() = usuario?.voz ?: Voz.general
