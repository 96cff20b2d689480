package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * A body without an error field decodes as "error".
 */
@Serializable
data class RespError(val error: String = "error")
