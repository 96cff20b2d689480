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

class Api {

    private lateinit var http: HttpClient
    private var token: String? = null

    private companion object

    // A failed response becomes an ErrorApi; a 401 signs out locally unless the
    // server reported bad credentials.
    @Throws(ErrorApi::class)
    suspend fun crearPendiente(nuevo: NuevoPendiente) {
        val resp = http.post("https://api.salon.example/v1/pendientes") {
            // With no token, an empty bearer value is still sent.
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(nuevo)
        }
        if (!resp.status.isSuccess()) {
            // An unreadable error body falls back to "error", so a 401 without one still signs out
            // locally.
            val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        resp.body<JsonObject>()
    }

    /**
     * Handles failures like crearPendiente: any non-success status throws ErrorApi, and a 401
     * signs out locally unless the message is "credenciales".
     */
    suspend fun cambiarPendiente(id: Int, estado: String) {
        val resp = http.patch("https://api.salon.example/v1/pendientes/$id") {
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(CambioPendiente(estado))
        }
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        resp.body<JsonObject>()
    }

}
