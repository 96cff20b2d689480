package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonObject

class Api {

    private companion object {
        const val base: String = "https://api.salon.example/v1"
    }

    private var token: String? = null

    private val http = HttpClient {
        install(ContentNegotiation) { json() }
    }

    /** Envía la acción elegida para una propuesta junto con una respuesta de texto. */
    suspend fun resolverPropuesta(id: Int, accion: String, respuesta: String) {
        // accion becomes the last path segment, so id 7 gives ".../propuestas/7/" followed by
        // accion.
        val r = http.post("$base/acuerdos/propuestas/$id/$accion") {
            // With no token, an empty bearer value is still sent.
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(RespuestaTexto(respuesta))
        }
        if (!r.status.isSuccess()) {
            // If the error body cannot be read as RespError, the message falls back to "error".
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 whose error text is "credenciales" skips cerrarLocal; any other 401 calls it
            // before the ErrorApi is thrown.
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        r.body<JsonObject>()
    }

    suspend fun reglamento(): RespReglamento {
        val r = http.get("$base/reglamento") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        return r.body()
    }

}
