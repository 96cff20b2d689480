package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class Api(private val http: HttpClient) {
    private var token: String? = null
    /**
     * A null token still sends an Authorization header with an empty bearer value.
     */
    private fun auth(req: HttpRequestBuilder) { req.bearerAuth(token ?: "") }

    private companion object

    // ---- Insumos ----
    // GET /v1/insumos — lista los insumos
    suspend fun insumos(): RespInsumos {
        val r = http.get("https://api.tienda.example/v1/insumos") { auth(this) }
        if (!r.status.isSuccess()) {
            // Mensaje de error del servidor, o "error" si no se puede leer
            val msg = runCatching { r.body<RespError>().error }.getOrElse { "error" }
            // Any 401 calls cerrarLocal() before throwing, except when the server's message is
            // "credenciales".
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        return r.body()
    }

    // POST /v1/insumos — crea un insumo
    suspend fun crearInsumo(i: NuevoInsumo) {
        val r = http.post("https://api.tienda.example/v1/insumos") { auth(this); contentType(ContentType.Application.Json); setBody(i) }
        if (!r.status.isSuccess()) {
            // Mensaje de error del servidor, o "error" si no se puede leer
            val msg = runCatching { r.body<RespError>().error }.getOrElse { "error" }
            // Same 401 rule as insumos(), applied before throwing.
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        // A successful response must parse as a JSON object, or this call throws.
        r.body<JsonObject>()
    }

}
