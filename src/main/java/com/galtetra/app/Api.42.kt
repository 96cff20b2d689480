package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import io.ktor.util.reflect.typeInfo

// Cliente HTTP. Token en memoria.
class Api(private val http: HttpClient) {
    var token: String? = null

    private companion object

    // Versión de la app. No manda token.
    suspend fun versionApp(): VersionApp {
        val resp = http.get("https://api.galtetra.com/v1/app/version")
        if (!resp.status.isSuccess()) {
            // If the error body cannot be read as RespError, the message falls back to "error", so
            // a 401 still closes the local session.
            val msg = try { (resp.call.bodyNullable(
                typeInfo<RespError>()
            ) as RespError).error } catch (_: Throwable) { "error" }
            // Un 401 cierra la sesión local, salvo "credenciales" (contraseña mala).
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            // The status code travels with the message so callers can tell a 401 from other
            // failures.
            throw ErrorApi(msg, resp.status.value)
        }
        // A null body fails the cast and throws instead of returning null.
        return resp.call.bodyNullable(
            typeInfo<VersionApp>()
        ) as VersionApp
    }

    suspend fun cuenta(): RespCuenta {
        val resp = http.get("https://api.galtetra.com/v1/cuenta") {
            // A null token does not stop the request; it is still sent, with an empty bearer
            // value.
            bearerAuth(token ?: "")
        }
        if (!resp.status.isSuccess()) {
            val msg = try { (resp.call.bodyNullable(
                typeInfo<RespError>()
            ) as RespError).error } catch (_: Throwable) { "error" }
            // Un 401 cierra la sesión local, salvo "credenciales" (contraseña mala).
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        return resp.call.bodyNullable(
            typeInfo<RespCuenta>()
        ) as RespCuenta
    }

}
