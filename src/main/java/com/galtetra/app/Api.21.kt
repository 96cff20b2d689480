package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class Api(private val http: HttpClient) {

    private companion object {
        const val BASE_URL = "https://api.salon.example/v1"
    }

    private var token: String? = null
    suspend fun cursos(): List<CursoResumen> {
        val r = http.get("$BASE_URL/cursos") {
            bearerAuth(token ?: "")
        }
        if (!r.status.isSuccess()) {
            // If the error body is not a RespError, the message falls back to "error", so any
            // failure still throws ErrorApi with its status.
            val msg = runCatching { r.body<RespError>().error }.getOrElse { "error" }
            // A 401 runs cerrarLocal unless the error text is "credenciales"; the ErrorApi is
            // thrown either way.
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        return r.body<RespCursos>().cursos
    }

    // --- Gastos personales ---

    suspend fun borrarMiGasto(id: Int) {
        val r = http.delete("$BASE_URL/mis-gastos/$id") {
            bearerAuth(token ?: "")
        }
        if (!r.status.isSuccess()) {
            val msg = runCatching { r.body<RespError>().error }.getOrElse { "error" }
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        // The response body must still be a JSON object
        r.body<JsonObject>()
    }

}
