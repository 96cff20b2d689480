package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class Api(private val http: HttpClient) {

    private companion object

    // ---- Sesión (token en memoria) ----
    private var token: String? = null

    /** Cambia la mascota del salón. */
    suspend fun cambiarMascota(mascota: String): Salon {
        val resp = http.patch("https://api.salones.example/v1/salon") {
            bearerAuth(token.orEmpty()); contentType(ContentType.Application.Json)
            setBody(CambioMascota(mascota))
        }
        if (resp.status.isSuccess()) return resp.body<RespSalon>().salon
        // If the error body can't be read as RespError, the code falls back to "error", so an
        // unreadable 401 still counts as an expired session.
        val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        // Un 401 que no es de credenciales indica que la sesión caducó: se cierra localmente
        if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
        // On any non-2xx status, callers get ErrorApi, and only after any local sign-out has run.
        throw ErrorApi(cod, resp.status.value)
    }

    /** Elimina el logo del salón. */
    suspend fun quitarLogo(): Salon {
        val resp = http.delete("https://api.salones.example/v1/salon/logo") {
            bearerAuth(token.orEmpty())
        }
        if (resp.status.isSuccess()) return resp.body<RespSalon>().salon
        // Same fallback as cambiarMascota: an unreadable error body yields "error".
        val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        // Un 401 que no es de credenciales indica que la sesión caducó: se cierra localmente
        if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
        throw ErrorApi(cod, resp.status.value)
    }
}
