/*
 * Serializable data class wrapping one Proveedor, stored under the property name proveedor.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class RespProveedor(val proveedor: Proveedor)
