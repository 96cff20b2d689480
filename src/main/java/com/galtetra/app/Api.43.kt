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
 * Cliente de la API /v1. Guarda el token de sesión y lo envía en cada petición.
 */
class Api(private val almacen: Almacen?, private val http: HttpClient) {

    private var token: String? = null

    @Throws(ErrorApi::class)
    suspend fun eliminarCuenta(password: String) {
        val response = http.post("https://api.tienda.example/v1/cuenta/eliminar") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(EliminarCuenta(password))
        }
        if (!response.status.isSuccess()) {
            // An unreadable error body yields the code "error", so a 401 with such a body also
            // closes the session.
            val code = runCatching { response.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por contraseña incorrecta invalida la sesión
            if (response.status.value == 401 && code != "credenciales") cerrarLocal()
            throw ErrorApi(code, response.status.value)
        }
        // The body must parse as a JSON object before the session is cleared. If it doesn't, this
        // throws and the session stays open.
        response.body<JsonObject>()
        cerrarLocal()
    }

    suspend fun salir() {
        // Si falla la petición, la sesión se cierra localmente igual
        runCatching {
            http.post("https://api.tienda.example/v1/auth/logout") { bearerAuth(token ?: "") }
        }
        cerrarLocal()
    }

    /**
     * Without an almacen, only the in-memory token is cleared.
     */
    private fun cerrarLocal() {
        token = null
        almacen?.borrar("token")
        almacen?.borrar("sesion_dev")
    }

    private companion object
}
