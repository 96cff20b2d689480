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

private const val BASE = "https://api.salon-app.example/v1"

// Cliente de la API autenticado con token Bearer
class Api(http: HttpClient) {
    /**
     * With expectSuccess off, non-2xx responses return normally instead of throwing, so the status
     * and error body can be inspected below.
     */
    private val http = http.config { expectSuccess = false }
    private var token: String? = null

    private companion object

    // planes disponibles para este usuario
    suspend fun planes(): RespPlanes {
        val r = http.get("$BASE/planes") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            // If the error body can't be parsed as RespError, the code falls back to "error" so
            // ErrorApi still gets a code.
            val cod = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // un 401 que no sea por credenciales invalida la sesión local
            if (r.status.value == 401 && cod != "credenciales") cerrarLocal()
            throw ErrorApi(cod, r.status.value)
        }
        return r.body()
    }

    // activa la prueba del plan indicado y devuelve el usuario actualizado
    suspend fun probarPlan(plan: String): Usuario {
        val r = http.post("$BASE/plan/prueba") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(PedirPrueba(plan))
        }
        if (!r.status.isSuccess()) {
            val cod = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // un 401 que no sea por credenciales invalida la sesión local
            if (r.status.value == 401 && cod != "credenciales") cerrarLocal()
            throw ErrorApi(cod, r.status.value)
        }
        // Success replies with a RespMe wrapper; only its usuario is returned.
        return r.body<RespMe>().usuario
    }

}
