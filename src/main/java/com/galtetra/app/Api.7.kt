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
    private var token: String? = null

    private companion object {
        private const val BASE = "https://api.citas-salon.example/v1"
    }

    /** Sube la foto de la clienta. Devuelve la foto indicada en la respuesta. */
    suspend fun subirFotoClienta(id: Int, bytes: ByteArray?, mime: String): String {
        val resp = http.post("$BASE/clientas/$id/foto") {
            // With no token the request still goes out, carrying an empty bearer value.
            bearerAuth(token ?: "")
            // The mime is parsed while building the request, so a malformed one throws before
            // anything is sent.
            contentType(ContentType.parse(mime))
            setBody(bytes)
        }
        if (!resp.status.isSuccess()) {
            // A body that is not a RespError falls back to "error", so an unreadable 401 still
            // counts as non-credentials and closes the local session.
            val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        return resp.body<RespFoto>().foto
    }

    suspend fun incidencias(): List<Incidencia> {
        val resp = http.get("$BASE/incidencias") {
            bearerAuth(token ?: "")
        }
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        return resp.body<RespIncidencias>().incidencias
    }

}
