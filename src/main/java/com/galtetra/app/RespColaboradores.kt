package com.galtetra.app

import kotlinx.serialization.Serializable

// Lista de colaboradoras del local.
@Serializable
data class RespColaboradores(val colaboradores: List<Colaborador>)
