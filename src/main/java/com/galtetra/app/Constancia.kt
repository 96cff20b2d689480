/*
 * Holds a folio and a verificar string as a kotlinx-serializable value.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class Constancia(val folio: String, val verificar: String)
