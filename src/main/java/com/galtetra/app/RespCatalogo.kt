/*
 * Models a serializable response carrying two required strings, liga and mensaje, matched by
 * property name.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespCatalogo(val liga: String, val mensaje: String)
