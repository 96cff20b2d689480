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

class Api(private var token: String?) {
    private val http = HttpClient {
        install(ContentNegotiation) { json() }
        // Non-2xx responses come back as values instead of exceptions, so the status checks below
        // can read the error body.
        expectSuccess = false
    }

    suspend fun curso(id: Int): CursoDetalle {
        // A null token still sends an Authorization header, with an empty bearer value.
        val resp = http.get("$BASE/cursos/$id") { bearerAuth(token ?: "") }
        if (resp.status.isSuccess()) return resp.body()
        // A body that isn't a RespError becomes the message "error", so ErrorApi always carries a
        // string.
        val msg = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
        // A 401 outside of a credentials error drops the local session
        if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
        throw ErrorApi(msg, resp.status.value)
    }

    // Marca avance de una lección
    suspend fun avanceLeccion(id: Int, a: AvanceLeccion?) {
        val resp = http.post("$BASE/cursos/lecciones/$id/avance") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(a)
        }
        // The success body must parse as a JSON object; its content is discarded.
        if (resp.status.isSuccess()) { resp.body<JsonObject>(); return }
        val msg = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
        // A 401 outside of a credentials error drops the local session
        if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
        throw ErrorApi(msg, resp.status.value)
    }

    private companion object {
        private const val BASE = "https://api.academia.example/v1"
    }
}
