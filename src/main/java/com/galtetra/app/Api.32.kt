package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class Api(private val http: HttpClient) {
    private var token: String? = null

    // --- autenticadas ---
    suspend fun mi(): Mi {
        val r = http.request("https://api.salon.example/v1/mi") {
            bearerAuth(token ?: "")
            method = HttpMethod.Get
        }
        if (!r.status.isSuccess()) {
            // If the error body can't be read, the code falls back to "error", so an unreadable
            // 401 also closes the local session.
            val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local.
            if (r.status.value == 401 && code != "credenciales") cerrarLocal()
            // Thrown even after the session closes, so callers always get the failed status.
            throw ErrorApi(code, r.status.value)
        }
        return r.body<Mi>()
    }

    suspend fun pendientes(): List<Pendiente> {
        val r = http.request("https://api.salon.example/v1/pendientes") {
            bearerAuth(token ?: "")
            method = HttpMethod.Get
        }
        if (!r.status.isSuccess()) {
            // Same error handling as mi(); keep the two in step.
            val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local.
            if (r.status.value == 401 && code != "credenciales") cerrarLocal()
            throw ErrorApi(code, r.status.value)
        }
        return r.body<RespPendientes>().pendientes
    }

    private companion object
}
