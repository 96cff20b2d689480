package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

class Api {

    private val http = HttpClient { install(ContentNegotiation) { json(jsonApi) } }
    private var token: String? = null

    suspend fun subirLogo(bytes: ByteArray, mime: String): Salon {
        return http.post("$BASE/salon/logo") {
            bearerAuth(token ?: "")
            // ContentType.parse throws on a malformed mime, so the upload fails before any request
            // goes out.
            contentType(ContentType.parse(mime))
            setBody(bytes)
        }.manejar<RespSalon>().salon
    }

    suspend fun cambiarTema(tema: String): Salon {
        return http.patch("$BASE/salon") {
            bearerAuth(token ?: "")
            // The JSON content type is what lets ContentNegotiation serialize CambioTema with
            // jsonApi.
            contentType(ContentType.Application.Json)
            setBody(CambioTema(tema))
        }.manejar<RespSalon>().salon
    }

    // Returns the parsed body on success; otherwise reads the server error,
    // drops the local session on 401 (except bad credentials) and throws ErrorApi.
    private suspend inline fun <reified T> HttpResponse.manejar(): T {
        if (status.isSuccess()) return body<T>()
        // An error body that does not parse as RespError yields "error", so a 401 without a
        // readable body still drops the local session.
        val msg = runCatching { body<RespError>().error }.getOrDefault("error")
        if (status.value == 401 && msg != "credenciales") cerrarLocal()
        throw ErrorApi(msg, status.value)
    }

    private companion object {
        const val BASE = "https://api.salones.example/v1"
    }
}
