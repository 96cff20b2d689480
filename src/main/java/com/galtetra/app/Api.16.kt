package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class Api(private val http: HttpClient, private var token: String?) {

    private companion object

    private val base = "https://api.salon.example/v1"

    /** Cualquier respuesta no-2xx cae aquí: se lee el mensaje de error y el código. */
    private suspend fun HttpResponse.check() {
        if (!status.isSuccess()) {
            // An unreadable error body falls back to "error", so any 401 without the
            // "credenciales" message, including one whose body can't be parsed, clears the local
            // session.
            val msg = runCatching { body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales erradas cierra la sesión local.
            if (status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, status.value)
        }
    }

    suspend fun colaborador(id: Int): FichaColaborador {
        val r = http.get("$base/colaboradores/$id") { bearerAuth(token ?: "") }
        // check runs before body so a non-2xx reply throws ErrorApi instead of being parsed as a
        // FichaColaborador.
        r.check(); return r.body()
    }

    suspend fun cambiarAcuerdo(id: Int, a: AcuerdoParcial): FichaColaborador {
        val r = http.patch("$base/colaboradores/$id") {
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json)
            setBody(CambioAcuerdo(a))
        }
        r.check(); return r.body()
    }

}
