package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class Api(private val http: HttpClient) {

    private var token: String? = null

    private companion object

    suspend fun gastos(desde: String, hasta: String): List<GastoNegocio> {
        val r = http.get("https://api.shop.example/v1/gastos") {
            // With no token, an empty bearer value is still sent instead of leaving the header
            // out.
            bearerAuth(token.orEmpty())
            parameter("desde", desde); parameter("hasta", hasta)
        }
        if (r.status.isSuccess()) return r.body<RespGastos>().gastos
        // An unreadable error body falls back to "error", so the status code still reaches the
        // caller.
        val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
        // A 401 that is not a credentials error clears the local session
        if (r.status.value == 401 && err != "credenciales") cerrarLocal()
        throw ErrorApi(err, r.status.value)
    }

    suspend fun borrarGasto(id: Int) {
        val r = http.delete("https://api.shop.example/v1/gastos/$id") { bearerAuth(token.orEmpty()) }
        // The success body is parsed as a JSON object and then discarded.
        if (r.status.isSuccess()) { r.body<JsonObject>(); return }
        val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
        // A 401 that is not a credentials error clears the local session
        if (r.status.value == 401 && err != "credenciales") cerrarLocal()
        throw ErrorApi(err, r.status.value)
    }
}
