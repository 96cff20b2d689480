package com.galtetra.app

// Datos de un pre-cobro; los tres identificadores son opcionales.
data class PreCobro(val idCita: Int?, val idServicio: Int?, val idColaborador: Int?)
