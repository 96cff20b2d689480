package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class Api(private val http: HttpClient) {
    private var token: String? = null            // session token (bearer)

    private companion object {
        const val BASE = "https://api.salon-app.example/v1"
    }

    // ----- sales -----

    suspend fun crearPago(p: NuevoPago): Unit {
        // With no token, an empty bearer value is sent.
        val r = http.request("$BASE/pagos") { method = HttpMethod.Post; bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(p) }
        if (!r.status.isSuccess()) {
            // If the error body doesn't parse as RespError, the message falls back to "error".
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 drops the local session unless the server reports "credenciales", and ErrorApi
            // is thrown either way.
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        r.body<JsonObject>()
    }

    // ----- clienta -----

    @Throws(ErrorApi::class)
    suspend fun clientas(buscar: String = ""): List<Clienta> {
        // A blank or whitespace-only search sends no q parameter.
        val r = http.request("$BASE/clientas") { method = HttpMethod.Get; bearerAuth(token ?: ""); if (buscar.isNotBlank()) parameter("q", buscar) }
        if (!r.status.isSuccess()) {
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        return r.body<RespClientas>().clientas
    }

}
