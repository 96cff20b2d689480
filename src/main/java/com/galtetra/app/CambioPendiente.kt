/*
 * Serializable record holding one estado string; any value is accepted unchecked.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class CambioPendiente(val estado: String)
