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

class Api {
    /**
     * Bodies are encoded and decoded with the wire Json settings.
     */
    private val http = HttpClient { install(ContentNegotiation) { json(wire) } }
    private var token: String? = null

    private companion object

    suspend fun pedirCancelacion(id: Int, motivo: String, detalle: String): RespPedirCancelacion {
        // With no token set, an empty bearer value is still sent.
        val r = http.post("https://api.salon.example/v1/cobros/$id/cancelar") { bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(PedirCancelacion(motivo, detalle)) }
        if (!r.status.isSuccess()) {
            // Falls back to "error" when the error body can't be read
            val error = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 whose error is "credenciales" throws without calling cerrarLocal. Any other
            // 401 calls it first. Every failure then throws ErrorApi with the status code.
            if (r.status.value == 401 && error != "credenciales") cerrarLocal()
            throw ErrorApi(error, r.status.value)
        }
        return r.body()
    }
    suspend fun cancelaciones(): List<Cancelacion> {
        val r = http.get("https://api.salon.example/v1/cancelaciones") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            val error = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && error != "credenciales") cerrarLocal()
            throw ErrorApi(error, r.status.value)
        }
        return r.body<RespCancelaciones>().cancelaciones
    }
}
