package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

/**
 * Cliente HTTP del backend; envía el token de sesión como Bearer.
 */
class Api(private val http: HttpClient) {
    /**
     * While null, requests go out with an empty Bearer value rather than no header.
     */
    private var token: String? = null

    /** Registra la aceptación o el rechazo del reglamento, con un comentario opcional. */
    suspend fun responderReglamento(acepta: Boolean, comentario: String?) {
        val r = http.post("https://api.demo-salon.example/v1/reglamento/responder") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(RespuestaReglamento(acepta, comentario))
        }
        // A 2xx body must still parse as a JSON object, otherwise this throws despite the success
        // status.
        if (r.status.isSuccess()) { r.body<JsonObject>(); return }
        // Un 401 cierra la sesión local, salvo que el error sea de credenciales.
        val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
        if (r.status.value == 401 && code != "credenciales") cerrarLocal()
        // Thrown for every non-2xx status, including a 401 after the local session was closed.
        throw ErrorApi(code, r.status.value)
    }

    /** Envía una calificación; si `c` es null, el cuerpo va vacío. */
    suspend fun calificar(c: NuevaCalificacion?) {
        val r = http.post("https://api.demo-salon.example/v1/calificaciones") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(c)
        }
        if (r.status.isSuccess()) { r.body<JsonObject>(); return }
        // Un 401 cierra la sesión local, salvo que el error sea de credenciales.
        val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
        if (r.status.value == 401 && code != "credenciales") cerrarLocal()
        throw ErrorApi(code, r.status.value)
    }

    private companion object
}
