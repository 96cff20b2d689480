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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Cliente HTTP delgado sobre la API REST. */
class Api {
    private val http = HttpClient {
        // Unknown fields are skipped, and nulls or unknown enum values fall back to property
        // defaults when a default exists.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }) }
        // Sin expectSuccess: el manejo de estados/errores es explícito por llamada,
        // para distinguir 401 (sesión) de otros errores sin excepciones genéricas.
        expectSuccess = false
    }
    /**
     * While null, requests carry an empty bearer token.
     */
    private var token: String? = null

    private companion object {
        const val BASE = "https://api.salon.example/v1"
    }

    /** Reputación de un colaborador. */
    suspend fun reputacion(id: Int): RespReputacion {
        val resp = http.get("$BASE/colaboradores/$id/reputacion") {
            bearerAuth(token ?: "")
        }
        if (!resp.status.isSuccess()) {
            // If the error body is not RespError JSON, "error" is used instead, so a failed status
            // still ends in ErrorApi rather than a parse exception.
            val error = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // 401 = sesión caducada → cerrar sesión local (salvo error de credenciales).
            if (resp.status.value == 401 && error != "credenciales") cerrarLocal()
            throw ErrorApi(error, resp.status.value)
        }
        // Decoding happens only after the status check, because with expectSuccess off a non-2xx
        // response would otherwise reach here.
        return resp.body()
    }

    /** Respuesta del colaborador a una calificación. */
    suspend fun responderCalificacion(id: Int, texto: String) {
        val resp = http.post("$BASE/calificaciones/$id/responder") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(NuevoMensaje(texto))
        }
        if (!resp.status.isSuccess()) {
            val error = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // 401 = sesión caducada → cerrar sesión local (salvo error de credenciales).
            if (resp.status.value == 401 && error != "credenciales") cerrarLocal()
            throw ErrorApi(error, resp.status.value)
        }
        // Lo recibimos como JsonObject para consumirlo sin error y descartarlo.
        resp.body<JsonObject>()
    }
}
