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
import kotlinx.serialization.json.Json

/**
 * Cliente HTTP de la API.
 */
class Api {
    private val http = HttpClient {
        install(ContentNegotiation) {
            // Unknown response fields are ignored, so extra fields from the server don't break
            // decoding of RespProveedores, RespProveedor or RespError.
            json(Json { ignoreUnknownKeys = true })
        }
    }

    private var token: String? = null

    private companion object

    // ── Proveedores ──────────────────────────────────────────────────────

    suspend fun proveedores(): List<Proveedor> {
        val respuesta = http.get("https://api.salon.example/v1/proveedores") {
            // With no token set, an empty string is passed rather than skipping the bearer header.
            bearerAuth(token ?: "")
        }
        if (!respuesta.status.isSuccess()) {
            // Si el cuerpo de error no se puede leer, se informa "error".
            val mensaje = runCatching { respuesta.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local.
            if (respuesta.status.value == 401 && mensaje != "credenciales") {
                cerrarLocal()
            }
            // Every non-2xx response ends in this exception, with the server message and HTTP
            // status, even after the local session is closed.
            throw ErrorApi(mensaje, respuesta.status.value)
        }
        return respuesta.body<RespProveedores>().proveedores
    }

    suspend fun crearProveedor(datos: DatosProveedor): Proveedor {
        val respuesta = http.post("https://api.salon.example/v1/proveedores") {
            bearerAuth(token ?: "")
            // The JSON content type lets ContentNegotiation serialize datos with the configured
            // Json.
            contentType(ContentType.Application.Json)
            setBody(datos)
        }
        if (!respuesta.status.isSuccess()) {
            // Si el cuerpo de error no se puede leer, se informa "error".
            val mensaje = runCatching { respuesta.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local.
            if (respuesta.status.value == 401 && mensaje != "credenciales") {
                cerrarLocal()
            }
            throw ErrorApi(mensaje, respuesta.status.value)
        }
        return respuesta.body<RespProveedor>().proveedor
    }
}
