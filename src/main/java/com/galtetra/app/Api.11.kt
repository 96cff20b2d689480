package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class Api(private val http: HttpClient) {

    private var token: String? = null

    /** Borra una incidencia. */
    suspend fun borrarIncidencia(id: Int) {
        // With no token, an empty bearer value is still sent rather than skipping the header.
        val r = http.delete("$BASE/incidencias/$id") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            // If the error body is missing or not a RespError, the code falls back to "error", so
            // a 401 without a body also closes the session.
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea de credenciales cierra la sesión local.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            // Thrown even after the session closes, so callers still get the status code.
            throw ErrorApi(err, r.status.value)
        }
        r.body<JsonObject>()
    }

    /** Datos de la pantalla de inicio. */
    @Throws(ErrorApi::class)
    suspend fun inicio(): Inicio4 {
        val r = http.get("$BASE/inicio") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea de credenciales cierra la sesión local.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        return r.body<Inicio4>()
    }

    private companion object {
        private const val BASE = "https://api.salon-app.example/v1"
    }
}
