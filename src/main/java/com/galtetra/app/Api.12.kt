package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

// Server calls for appointments and reminders; failed responses become ErrorApi.
class Api(private val http: HttpClient) {
    private companion object {
        const val BASE = "https://api.salon.example/v1"
    }

    private var token: String? = null

    suspend fun citas(desde: String, hasta: String, colaborador: Int? = null): List<Cita> {
        val resp = http.get("$BASE/citas") {
            bearerAuth(token ?: "")
            parameter("desde", desde); parameter("hasta", hasta)
            // When null, the colaborador parameter is left out entirely instead of being sent
            // empty.
            if (colaborador != null) parameter("colaborador", colaborador)
        }
        if (resp.status.isSuccess()) return resp.body<RespCitas>().citas
        // If the error body is missing or doesn't parse as RespError, this falls back to "error",
        // so a 401 still clears the session below.
        val c = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        // On 401, unless the server reports wrong credentials, clear the local session.
        if (resp.status.value == 401 && c != "credenciales") cerrarLocal()
        // Thrown for every non-success status, after any session clearing, carrying the HTTP
        // status code.
        throw ErrorApi(c, resp.status.value)
    }

    suspend fun recordatorios(dia: String): RespRecordatorios {
        val resp = http.get("$BASE/recordatorios") {
            bearerAuth(token ?: "")
            parameter("dia", dia)
        }
        if (resp.status.isSuccess()) return resp.body<RespRecordatorios>()
        // As in citas, an unreadable error body becomes "error".
        val c = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        // On 401, unless the server reports wrong credentials, clear the local session.
        if (resp.status.value == 401 && c != "credenciales") cerrarLocal()
        throw ErrorApi(c, resp.status.value)
    }
}
