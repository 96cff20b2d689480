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
import kotlinx.serialization.json.JsonObject

class Api {
    private companion object {
        const val SERVER = "https://api.salon.example/v1"
    }

    private val http: HttpClient

    private var token: String? = null

    suspend fun agregarMiembro(m: NuevoMiembro) {
        val r = http.post("$SERVER/colaboradores") {
            // With no token yet, the request still carries a bearer header, with an empty value.
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(m)
        }
        if (!r.status.isSuccess()) {
            // Server error text, or "error" when the body cannot be read
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 whose error text is "credenciales" leaves the local session alone; any other
            // 401 calls cerrarLocal before throwing.
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        // A successful reply must decode as a JSON object, or this call throws.
        r.body<JsonObject>()
    }

    suspend fun finanzas(): Finanzas {
        // Failures follow the same 401 and ErrorApi rules as agregarMiembro.
        val r = http.get("$SERVER/finanzas") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            // Server error text, or "error" when the body cannot be read
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        return r.body()
    }
}
