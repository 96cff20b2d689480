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

class Api(private val http: HttpClient) {

    private var token: String? = null

    private companion object

    /** Liga a la Academia. */
    suspend fun entrarAcademy(): String {
        val r = http.post("https://api.salon.example/v1/cursos/entrar") {
            // With no token, an empty bearer value is sent and the server's status decides.
            bearerAuth(token ?: "")
        }
        if (!r.status.isSuccess()) {
            // If the error body does not parse, the error text falls back to "error".
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 whose error is "credenciales" skips cerrarLocal; any other 401 calls it before
            // throwing.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        return r.body<LigaAcademy>().url
    }

    suspend fun crearGasto(g: NuevoGasto) {
        val r = http.post("https://api.salon.example/v1/gastos") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(g)
        }
        if (!r.status.isSuccess()) {
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Same 401 rule as in entrarAcademy.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        r.body<JsonObject>()
    }

}
