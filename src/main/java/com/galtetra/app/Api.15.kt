package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class Api(private val http: HttpClient) {
    private companion object {
        const val base = "https://api.salon.example/v1"
    }

    // ---- sesión ----

    private var token: String? = null

    suspend fun crearServicio(s: NuevoServicio) {
        http.post("$base/servicios") {
            // With no token, an empty bearer value is still sent.
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(s)
        }.also { r ->
            if (!r.status.isSuccess()) {
                // If the error body cannot be decoded, the message falls back to "error", so
                // ErrorApi always gets one.
                val m = runCatching { r.body<RespError>().error }.getOrDefault("error")
                // A 401 whose message is "credenciales" does not call cerrarLocal; any other 401
                // does, before the throw.
                if (r.status.value == 401 && m != "credenciales") cerrarLocal()
                throw ErrorApi(m, r.status.value)
            }
            r.body<JsonObject>()
        }
    }

    suspend fun colaboradores(desde: String? = null, hasta: String? = null): List<Colaborador> =
        http.get("$base/colaboradores") {
            bearerAuth(token ?: "")
            // Null bounds are left out of the query, not sent empty.
            desde?.let { parameter("desde", it) }
            hasta?.let { parameter("hasta", it) }
        }.let { r ->
            if (!r.status.isSuccess()) {
                val m = runCatching { r.body<RespError>().error }.getOrDefault("error")
                if (r.status.value == 401 && m != "credenciales") cerrarLocal()
                throw ErrorApi(m, r.status.value)
            }
            r.body<RespColaboradores>().colaboradores
        }
}
