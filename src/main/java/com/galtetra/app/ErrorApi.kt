package com.galtetra.app

// Error con el código que devuelve la API y el status HTTP.
class ErrorApi(val codigo: String, val http: Int) : Exception(codigo)
