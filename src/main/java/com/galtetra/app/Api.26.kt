package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Both calls share one token, and an expired session in either call runs cerrarLocal.
 */
class Api(private val http: HttpClient) {
    private var token: String? = null

    private companion object

    @Throws(ErrorApi::class)
    suspend fun cobros(): RespCobros {
        val response = http.get("https://api.salon.example/v1/cobros") {
            // With no token, the header carries an empty bearer value instead of being left out.
            bearerAuth(token ?: "")
        }
        if (!response.status.isSuccess()) {
            // Error code from the body, or "error" when it cannot be read
            val codigo = runCatching { response.body<RespError>().error }.getOrDefault("error")
            // A 401 other than bad credentials means the session is gone
            if (response.status.value == 401 && codigo != "credenciales") {
                cerrarLocal()
            }
            // Thrown after any cerrarLocal call, so callers still get the code and HTTP status.
            throw ErrorApi(codigo, response.status.value)
        }
        return response.body<RespCobros>()
    }

    @Throws(ErrorApi::class)
    suspend fun cobrar(c: NuevoCobro): Cobro {
        val response = http.post("https://api.salon.example/v1/cobros") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(c)
        }
        if (!response.status.isSuccess()) {
            // Error code from the body, or "error" when it cannot be read
            val codigo = runCatching { response.body<RespError>().error }.getOrDefault("error")
            // A 401 other than bad credentials means the session is gone
            if (response.status.value == 401 && codigo != "credenciales") {
                cerrarLocal()
            }
            throw ErrorApi(codigo, response.status.value)
        }
        // The created charge arrives wrapped in RespCobro, and only its cobro field is returned.
        return response.body<RespCobro>().cobro
    }
}
