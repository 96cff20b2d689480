package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Unknown keys are ignored, so extra fields in server responses don't fail decoding.
 */
private val json = Json { ignoreUnknownKeys = true }

class Api {

    private companion object

    private val http = HttpClient {
        install(ContentNegotiation) { json(json) }
    }

    private var token: String? = null

    @Throws(ErrorApi::class)
    suspend fun editarInsumo(id: Int, e: EditarInsumo) {
        val c = http.patch("https://api.tienda.example/v1/insumos/$id") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(e)
        }
        if (!c.status.isSuccess()) {
            // If the error body can't be decoded, the message becomes "error", so a 401 then
            // always clears the local session.
            val m = runCatching { c.body<RespError>().error }.getOrDefault("error")
            // Un 401 por credenciales erróneas no invalida la sesión guardada
            if (c.status.value == 401 && m != "credenciales") cerrarLocal()
            throw ErrorApi(m, c.status.value)
        }
        c.body<JsonObject>()
    }

    @Throws(ErrorApi::class)
    suspend fun registrarCompra(c: PedirCompra): ResumenCompra {
        val r = http.post("https://api.tienda.example/v1/insumos/compra") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(c)
        }
        if (!r.status.isSuccess()) {
            val m = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Same rule as in editarInsumo: only a 401 not caused by wrong credentials clears the
            // stored session.
            if (r.status.value == 401 && m != "credenciales") cerrarLocal()
            throw ErrorApi(m, r.status.value)
        }
        // Only the compra field of the wrapper is returned.
        return r.body<RespCompra>().compra
    }

}
