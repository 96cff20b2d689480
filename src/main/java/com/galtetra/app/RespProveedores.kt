/*
 * Serializable data class wrapping a list of Proveedor values, stored under proveedores.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class RespProveedores(val proveedores: List<Proveedor>)
