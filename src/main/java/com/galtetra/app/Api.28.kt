package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class Api {

    private val http = HttpClient()

    private var token: String? = null

    private companion object

    /**
     * Propuestas de acuerdo que el sitio nos ofrece.
     */
    @Throws(ErrorApi::class)
    suspend fun propuestas(): List<Propuesta> {
        val resp = http.request("https://api.salon.example/v1/acuerdos/propuestas") {
            bearerAuth(token ?: "")
        }
        if (resp.status.isSuccess()) return resp.body<RespPropuestas>().propuestas
        // An error body that is missing or not a RespError falls back to the message "error".
        val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        // A 401 calls cerrarLocal unless the error text is "credenciales"; ErrorApi is thrown in
        // both cases.
        if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
        throw ErrorApi(msg, resp.status.value)
    }

    /**
     * Returns on any 2xx status; otherwise throws ErrorApi with the server's error text and the
     * HTTP status code.
     */
    suspend fun resolverCancelacion(id: Int, aceptar: Boolean, respuesta: String) {
        val resp = http.post("https://api.salon.example/v1/cancelaciones/$id") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(ResolverCancelacion(aceptar, respuesta))
        }
        if (resp.status.isSuccess()) {
            resp.body<JsonObject>() // consumir
            return
        }
        val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
        throw ErrorApi(msg, resp.status.value)
    }
}
