/*
 * Serializable record holding one tema string; any value is accepted unchecked.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class CambioTema(val tema: String)
