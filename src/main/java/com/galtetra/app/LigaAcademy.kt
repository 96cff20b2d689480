/*
 * Serializable record holding one required url string, which has no default.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class LigaAcademy(
    val url: String
)
