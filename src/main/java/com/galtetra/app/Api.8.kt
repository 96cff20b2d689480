package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class Api(private val http: HttpClient) {
    private companion object

    private var token: String? = null

    @Throws(ErrorApi::class)
    suspend fun crearIncidencia(n: NuevaIncidencia) {
        val r = http.post("https://api.tienda.example/v1/incidencias") {
            // With no token, an empty bearer value is still sent.
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(n)
        }
        if (!r.status.isSuccess()) {
            // A body that is not a RespError yields "error", which never equals "credenciales", so
            // such a 401 also closes the session.
            val msg = try {
                r.body<RespError>().error
            } catch (_: Throwable) {
                "error"
            }
            // Un 401 que no venga de credenciales erróneas invalida la sesión local.
            if (r.status.value == 401 && msg != "credenciales") {
                // The local session is cleared before throwing, so a caller that catches ErrorApi
                // already sees it closed.
                cerrarLocal()
            }
            throw ErrorApi(msg, r.status.value)
        }
        r.body<JsonObject>()
    }

    suspend fun resolverIncidencia(id: Int, estado: String) {
        val r = http.patch("https://api.tienda.example/v1/incidencias/$id") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(CambioIncidencia(estado))
        }
        if (!r.status.isSuccess()) {
            val msg = try {
                r.body<RespError>().error
            } catch (_: Throwable) {
                "error"
            }
            if (r.status.value == 401 && msg != "credenciales") {
                cerrarLocal()
            }
            throw ErrorApi(msg, r.status.value)
        }
        r.body<JsonObject>()
    }
}
