package com.galtetra.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** La mascota Bravi: lo que dice, su saludo, sus eventos y su vista. */
internal interface Mascota {
    /** Lo que Bravi esta diciendo ahora. */
    val dice: String
    /** Indica si toca el saludo. */
    var saludo: Boolean
    /** Reporta un evento a la mascota. */
    fun evento(nombre: String, contexto: Map<String, Any?> = emptyMap())
    /** Dibuja la mascota con sus textos. */
    @Composable
    fun Vista(
        primerTexto: String,
        segundoTexto: String,
        tercerTexto: String,
        cuartoTexto: String,
        color: Color,
        modifier: Modifier,
    )
}
