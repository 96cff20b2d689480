package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

class Api(private val http: HttpClient) {

    private companion object

    var token: String? = null
        private set

    // Finanzas del período [desde, hasta].
    suspend fun finanzas(desde: String, hasta: String): Finanzas {
        val response = http.get("https://api.salon.example/v1/finanzas") {
            // A null token still sends the Authorization header, with an empty bearer value.
            bearerAuth(token ?: "")
            parameter("desde", desde)
            parameter("hasta", hasta)
        }
        if (!response.status.isSuccess()) {
            // Mensaje del servidor, o "error" si el cuerpo no se puede leer.
            val error = runCatching { response.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales invalida la sesión local.
            if (response.status.value == 401 && error != "credenciales") {
                // This runs before the throw, so callers catching ErrorApi on a session 401
                // already see the local session closed.
                cerrarLocal()
            }
            // The HTTP status travels with the message so callers can tell a 401 from other
            // failures.
            throw ErrorApi(error, response.status.value)
        }
        // A success body that fails to deserialize throws Ktor's own exception, not ErrorApi.
        return response.body()
    }

    // Detalle de finanzas para el período elegido.
    suspend fun finanzasDetalle(desde: String, hasta: String): FinDetalle {
        val response = http.get("https://api.salon.example/v1/finanzas/detalle") {
            bearerAuth(token ?: "")
            parameter("desde", desde)
            parameter("hasta", hasta)
        }
        // Error handling must stay identical to finanzas.
        if (!response.status.isSuccess()) {
            // Mensaje del servidor, o "error" si el cuerpo no se puede leer.
            val error = runCatching { response.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales invalida la sesión local.
            if (response.status.value == 401 && error != "credenciales") {
                cerrarLocal()
            }
            throw ErrorApi(error, response.status.value)
        }
        return response.body()
    }

}
