package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class Api(private val http: HttpClient) {
    private var token: String? = null

    private companion object

    // ----- Mis gastos -----
    /** Gastos del periodo [desde, hasta]. */
    @Throws(ErrorApi::class)
    suspend fun misGastos(desde: String?, hasta: String?): MisGastos {
        val r = http.get("https://api.salon.example/v1/mis-gastos") {
            // A null token is sent as an empty bearer value. A null desde or hasta adds no query
            // parameter, leaving that end of the period open.
            bearerAuth(token ?: ""); parameter("desde", desde); parameter("hasta", hasta)
        }
        if (!r.status.isSuccess()) {
            // Código de error del cuerpo, o "error" si no se puede leer
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 ends the local session unless its code is "credenciales", so that one error
            // keeps the session and only throws.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        return r.body()
    }

    /** Añade un gasto. */
    suspend fun crearMiGasto(g: NuevoMiGasto) {
        val r = http.post("https://api.salon.example/v1/mis-gastos") {
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(g)
        }
        if (!r.status.isSuccess()) {
            // Código de error del cuerpo, o "error" si no se puede leer
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        // A successful reply must parse as a JSON object, or the call still throws.
        r.body<JsonObject>()
    }

}
