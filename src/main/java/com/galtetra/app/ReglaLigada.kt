package com.galtetra.app

import kotlinx.serialization.Serializable

// `alcance` toma "persona" cuando no viene en los datos.
@Serializable
data class ReglaLigada(val clave: String, val valor: Double, val titulo: String, val unidad: String, val aplica: String, val alcance: String = "persona")
