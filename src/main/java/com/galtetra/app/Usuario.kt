package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Missing fields fall back to defaults when decoding, so an absent modo reads as "salon".
 */
@Serializable
data class Usuario(
    val id: Int,
    val nombre: String,
    val email: String,
    val rol: String,
    val salon: Salon? = null,
    val modo: String = "salon",
    val contextos: List<Contexto> = emptyList(),
    val permisos: List<String> = emptyList(),
    val foto: String? = null,
    val plan: PlanInfo? = null,
) {
    /**
     * Exact, case-sensitive match; with the default empty permisos every check is false.
     */
    fun tiene(p: String): Boolean = p in permisos
    // true si el rol es cliente
    val esCliente: Boolean get() = rol == "cliente"
    // true si el rol es dueno
    val esDueno: Boolean get() = rol == "dueno"
    // atajos de permiso
    val gestion: Boolean get() = tiene("gestion")
    val atiende: Boolean get() = tiene("atiende")
    // mensaje de bloqueo del plan para una funcion, o null si esta disponible
    fun bloqueo(funcion: String): String? = plan?.bloqueos?.get(funcion)
}
