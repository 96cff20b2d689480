/*
 * Serializable wrapper for one optional foto string, null when decoded input omits it.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespFoto(val foto: String? = null)
