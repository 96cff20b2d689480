package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; a body without an error field decodes as "error".
 */
@Serializable
private data class RespError(val error: String = "error")
