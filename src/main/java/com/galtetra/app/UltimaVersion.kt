package com.galtetra.app

import kotlinx.serialization.Serializable

// La versión más reciente
@Serializable
data class UltimaVersion(val codigo: Int, val version: String, val novedades: String = "")
