/*
 * kotlinx.serialization model wrapping a single Usuario under the key usuario.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespMe(val usuario: Usuario)
