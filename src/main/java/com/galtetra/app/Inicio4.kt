/*
 * Declares one serializable record in which every property has a default, so kotlinx.serialization
 * treats each key as optional and a partial payload still decodes.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Absent nullable fields decode to null, while permisos, citas_hoy, cumpleanos and clientas fall
 * back to empty values; pendientesMios is 6 for counts 2, 1 and 3, and 0 when por_resolver is
 * null.
 */
@Serializable
data class Inicio4(
    val permisos: List<String> = emptyList(),
    val hoy: Periodo? = null,
    val mes: Periodo? = null,
    val semana: List<DiaSemana>? = null,
    val por_metodo: List<TotalMetodo>? = null,
    val ultimos_cobros: List<Cobro>? = null,
    val citas_hoy: List<Cita> = emptyList(),
    val clientas: ResumenClientas4 = ResumenClientas4(),
    val cumpleanos: List<Cumple> = emptyList(),
    val semana_actual: SemanaActual? = null,
    val mes_vs_pasado_pct: Int? = null,
    val mis_metricas: Metricas? = null,
    val colaboradores: List<Rank>? = null,
    val incidencias_pendientes: Int? = null,
    val preguntas_sin_leer: Int? = null,
    val por_resolver: PorResolver? = null
) {
    /** Suma de acuerdos, cancelaciones y reglamento por resolver; 0 si no hay datos. */
    val pendientesMios: Int
        get() = (por_resolver?.acuerdos ?: 0) +
                (por_resolver?.cancelaciones ?: 0) +
                (por_resolver?.reglamento ?: 0)
}
