/*
 * Serializable record holding texto, a Boolean mio flag and creado string.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Ultimo(val texto: String, val mio: Boolean, val creado: String)
