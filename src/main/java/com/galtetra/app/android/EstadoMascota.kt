/*
 * Declares four fixed states as a plain enum, with no data or behavior.
 */
package com.galtetra.app.android

enum class EstadoMascota {
    CARGANDO,
    LISTO,
    SIN_SENAL,
    ERROR,
}
