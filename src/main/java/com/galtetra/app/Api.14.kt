package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Each call sends the current token as bearer auth, and any non-2xx response becomes ErrorApi with
 * the server's error code and HTTP status.
 */
class Api(private val http: HttpClient) {

    private var token: String? = null

    suspend fun cambiarCita(id: Int, estado: String): Cita {
        val resp = http.request {
            method = HttpMethod.Patch
            url("https://api.salon.example/v1/citas/$id")
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(CambioCita(estado))
        }
        if (!resp.status.isSuccess()) {
            // The error body may be missing or not match RespError, so runCatching falls back to
            // the code "error" and ErrorApi still carries the real status.
            val codigo = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea de credenciales cierra la sesión local.
            if (resp.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, resp.status.value)
        }
        return resp.body<RespCita>().cita
    }

    suspend fun servicios(): List<Servicio> {
        val resp = http.request {
            method = HttpMethod.Get
            url("https://api.salon.example/v1/servicios")
            bearerAuth(token ?: "")
        }
        if (!resp.status.isSuccess()) {
            val codigo = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea de credenciales cierra la sesión local.
            if (resp.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, resp.status.value)
        }
        return resp.body<RespServicios>().servicios
    }

}
