/*
 * Carries one activo flag as a kotlinx-serializable value with equality based on that flag.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class ArchivarProveedor(val activo: Boolean)
