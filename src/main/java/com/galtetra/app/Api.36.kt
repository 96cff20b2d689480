package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

/**
 * Holds one session token that every request sends; when it is null, an empty bearer value is sent
 * instead.
 */
class Api(private val http: HttpClient) {
    private var token: String? = null

    private companion object

    // ---- insumos ----
    suspend fun borrarInsumo(id: Int) {
        val resp = http.delete("https://api.salon.example/v1/insumos/$id") {
            bearerAuth(token ?: "")
        }
        if (!resp.status.isSuccess()) {
            // If the error body does not parse as RespError, the code falls back to "error".
            val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Sesión vencida/inválida → cerrar local, salvo error de credenciales.
            if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
            // Always thrown, even after a local session close, so the caller still sees the
            // failure.
            throw ErrorApi(cod, resp.status.value)
        }
        resp.body<JsonObject>()
    }

    suspend fun comprarInsumos(c: List<CompraInsumo>): RespCompraInsumos {
        val resp = http.post("https://api.salon.example/v1/insumos/comprar") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(PedirCompraInsumos(c))
        }
        if (!resp.status.isSuccess()) {
            val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Sesión vencida/inválida → cerrar local, salvo error de credenciales.
            if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
            throw ErrorApi(cod, resp.status.value)
        }
        return resp.body()
    }

}
