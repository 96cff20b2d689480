package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class Api(
    private val http: HttpClient
) {
    private var token: String? = null

    suspend fun borrarPendiente(id: Int) {
        // With no token the request still goes out, carrying an empty bearer value.
        val resp: HttpResponse = http.delete("https://api.tienda.example/v1/pendientes/$id") { bearerAuth(token ?: "") }
        if (!resp.status.isSuccess()) {
            // An error body that cannot be read as RespError falls back to the message "error".
            val msg = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
            // An unauthorized answer clears the local session unless it reports wrong credentials
            if (resp.status == HttpStatusCode.Unauthorized && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        // The success body must still parse as a JSON object, or this call throws after the delete
        // was accepted.
        resp.body<JsonObject>()
    }

    suspend fun avisos(): List<Aviso> {
        val resp: HttpResponse = http.get("https://api.tienda.example/v1/avisos") { bearerAuth(token ?: "") }
        if (!resp.status.isSuccess()) {
            val msg = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
            // An unauthorized answer clears the local session unless it reports wrong credentials
            if (resp.status == HttpStatusCode.Unauthorized && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        return resp.body<RespAvisos>().avisos
    }

    private companion object
}
