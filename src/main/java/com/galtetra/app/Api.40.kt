package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Client for the remote HTTP API.
class Api(private val http: HttpClient) {
    private var token: String? = null

    private companion object

    suspend fun subirFotoProveedor(id: Int, bytes: ByteArray, mime: String): String {
        // Read once into a local because a mutable property can't be smart-cast, and the request
        // then uses a single value.
        val t = token
        val resp = http.request("https://api.citas.example/v1/proveedores/$id/foto") {
            method = HttpMethod.Post
            bearerAuth(t ?: "")
            // A malformed mime string makes ContentType.parse throw before anything is sent.
            contentType(ContentType.parse(mime))
            setBody(bytes)
        }
        if (!resp.status.isSuccess()) {
            // An unreadable error body falls back to "error", so ErrorApi is still thrown with the
            // real status.
            val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // A 401 not caused by bad credentials drops the local session.
            if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
            throw ErrorApi(cod, resp.status.value)
        }
        return resp.body<RespFoto>().foto
    }

    suspend fun miCatalogo(): RespCatalogo {
        val t = token
        val resp = http.request("https://api.citas.example/v1/catalogo") {
            method = HttpMethod.Get
            bearerAuth(t ?: "")
        }
        if (!resp.status.isSuccess()) {
            val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // A 401 not caused by bad credentials drops the local session.
            if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
            throw ErrorApi(cod, resp.status.value)
        }
        return resp.body<RespCatalogo>()
    }
}
