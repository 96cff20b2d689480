/*
 * Serializable wrapper whose single field, clientas, holds a list of Clienta values.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class RespClientas(val clientas: List<Clienta>)
