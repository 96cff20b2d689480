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

// Calls that mark a reminder on an appointment and create a new appointment.
// A failed call throws ErrorApi with the server's error code ("error" if it can't be read);
// a 401 that isn't about credentials also clears the local session.
class Api(private val http: HttpClient) {
    private var token: String? = null

    private companion object

    suspend fun marcarRecordatorio(id: Int) {
        // With no token the request still goes out, carrying an empty bearer value.
        val resp = http.post("https://api.salon.example/v1/citas/$id/recordatorio") { bearerAuth(token ?: "") }
        if (!resp.status.isSuccess()) {
            // The parse is wrapped so an unreadable error body becomes "error" instead of
            // replacing ErrorApi with a parse exception.
            val codigo = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // A 401 clears the local session unless its code is "credenciales"; the error is
            // thrown either way.
            if (resp.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, resp.status.value)
        }
        // The result is discarded, but a success body that isn't a JSON object still throws here.
        resp.body<JsonObject>()
    }

    suspend fun crearCita(c: NuevaCita): Cita {
        val resp = http.post("https://api.salon.example/v1/citas") {
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(c)
        }
        if (!resp.status.isSuccess()) {
            val codigo = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            if (resp.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, resp.status.value)
        }
        return resp.body<RespCita>().cita
    }
}
