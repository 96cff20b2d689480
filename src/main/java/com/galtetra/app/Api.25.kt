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
 * Each call checks the status before decoding, so a failed response surfaces as ErrorApi rather
 * than a decode error.
 */
class Api(private val http: HttpClient) {
    private var token: String? = null

    private companion object

    suspend fun clienta(id: Int): RespClienta {
        val r = http.get("https://api.salon.example/v1/clientas/$id") {
            bearerAuth(token ?: "")
        }
        if (!r.status.isSuccess()) {
            // A missing or unreadable error body falls back to the code "error", so the status is
            // still reported.
            val codigo = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 that is not a login failure drops the local session
            if (r.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, r.status.value)
        }
        return r.body()
    }

    suspend fun crearClienta(c: NuevaClienta): Clienta {
        val r = http.post("https://api.salon.example/v1/clientas") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(c)
        }
        if (!r.status.isSuccess()) {
            val codigo = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 that is not a login failure drops the local session
            if (r.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, r.status.value)
        }
        // The created record arrives in the same RespClienta envelope that clienta returns, and is
        // unwrapped here.
        return r.body<RespClienta>().clienta
    }

}
