package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

// Members used here but declared in other parts:
//   private fun cerrarLocal()

class Api(private val http: HttpClient) {
    private var token: String? = null

    private companion object {
        const val BASE = "https://api.salon.example/v1"
    }

    suspend fun preguntas(cita: Int? = null): RespHilos {
        val r = http.get("$BASE/preguntas") {
            bearerAuth(token ?: "")
            // A null cita sends no filter parameter.
            if (cita != null) parameter("cita", cita)
        }
        if (!r.status.isSuccess()) {
            // If the error body fails to parse, the message falls back to "error", so ErrorApi
            // always gets one.
            val err = try { r.body<RespError>().error } catch (e: Throwable) { "error" }
            // A 401 whose error is "credenciales" throws without calling cerrarLocal; any other
            // 401 calls it before throwing.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        return r.body()
    }

    suspend fun hilo(id: Int): RespHilo {
        val r = http.get("$BASE/preguntas/$id") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            val err = try { r.body<RespError>().error } catch (e: Throwable) { "error" }
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        return r.body()
    }

}
