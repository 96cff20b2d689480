package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class Api(private val http: HttpClient) {
    var token: String? = null

    private companion object {
        const val BASE = "https://api.salon.example/v1"
    }

    suspend fun responder(id: Int, texto: String): RespHilo {
        val r = http.post("$BASE/preguntas/$id") {
            // With no token an empty bearer value is still sent, so the request goes out and any
            // rejection takes the error path below.
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(NuevoMensaje(texto))
        }
        if (r.status.isSuccess()) return r.body()
        // Falls back to "error" when the error body cannot be read
        val m = runCatching { r.body<RespError>().error }.getOrDefault("error")
        // A 401 calls cerrarLocal unless the server's error is "credenciales"; that case, like
        // every other failure, only throws.
        if (r.status.value == 401 && m != "credenciales") cerrarLocal()
        // ErrorApi carries the HTTP status code alongside the message.
        throw ErrorApi(m, r.status.value)
    }

    suspend fun preguntarCita(idCita: Int, texto: String, idPara: Int?): RespHilo {
        val r = http.post("$BASE/citas/$idCita/preguntas") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(NuevoMensaje(texto, idPara))
        }
        if (r.status.isSuccess()) return r.body()
        // Falls back to "error" when the error body cannot be read
        val m = runCatching { r.body<RespError>().error }.getOrDefault("error")
        if (r.status.value == 401 && m != "credenciales") cerrarLocal()
        throw ErrorApi(m, r.status.value)
    }

}
