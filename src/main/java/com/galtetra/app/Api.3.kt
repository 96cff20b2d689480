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

class Api(private val http: HttpClient) {
    private companion object

    private var token: String? = null

    /** Devuelve el usuario actual; lanza ErrorApi si la respuesta no es correcta. */
    suspend fun yo(): Usuario {
        // With no token held, an empty bearer value is still sent, and the status check below
        // handles the result.
        val r = http.get("https://api.salones.example/v1/me") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            // An unreadable error body falls back to "error", which is not "credenciales", so such
            // a 401 still closes the local session.
            val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no se deba a credenciales incorrectas invalida la sesión local.
            if (r.status.value == 401 && code != "credenciales") cerrarLocal()
            throw ErrorApi(code, r.status.value)
        }
        return r.body<RespMe>().usuario
    }

    /** Cambia el contexto (salón) en el backend y devuelve el usuario actualizado. */
    suspend fun cambiarSalon(idSalon: Int): Usuario {
        val r = http.post("https://api.salones.example/v1/contexto") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(CambioContexto("salon", idSalon))
        }
        if (!r.status.isSuccess()) {
            // Same error rule as yo().
            val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && code != "credenciales") cerrarLocal()
            throw ErrorApi(code, r.status.value)
        }
        return r.body<RespMe>().usuario
    }
}
