package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class Api(private val http: HttpClient) {
    private companion object {
        private const val BASE = "https://api.salon.example/v1"
    }
    private var token: String? = null

    // ----- proveedores -----

    suspend fun editarProveedor(id: Int, p: DatosProveedor): Proveedor {
        val resp = http.patch("$BASE/proveedores/$id") {
            // With no token, an empty bearer value is sent.
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(p)
        }
        if (resp.status.isSuccess()) return resp.body<RespProveedor>().proveedor
        else {
            // If the error body can't be decoded, the message falls back to "error", so ErrorApi
            // always carries text and the 401 check still runs.
            val err = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
            // un 401 que no sea por credenciales cierra la sesión local
            if (resp.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, resp.status.value)
        }
    }

    suspend fun archivarProveedor(id: Int) {
        val resp = http.patch("$BASE/proveedores/$id") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            // Archiving uses the same PATCH endpoint as editing, and only the body differs.
            setBody(ArchivarProveedor(false))
        }
        if (!resp.status.isSuccess()) {
            val err = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
            if (resp.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, resp.status.value)
        }
        // The success body is still decoded, so a reply that isn't a RespProveedor throws even
        // after a 2xx status.
        resp.body<RespProveedor>()
    }
}
