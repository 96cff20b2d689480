package com.galtetra.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Animación de bienvenida del salón: escala el contenido, avanza cinco pasos y luego la oculta.
suspend fun CoroutineScope.bienvenidaSalonPasos(
    estado: EstadoApp,
    escala: Animatable<Float, AnimationVector1D>,
    paso: MutableState<Int>
) {
    // Launched separately so the spring scale runs alongside the steps instead of delaying them.
    launch { escala.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 260f)) }
    // Five steps 260 ms apart raise paso by 5 over 1.3 s, then one more second passes before
    // hiding.
    repeat(5) {
        delay(260)
        paso.value += 1
    }
    delay(1000)
    estado.mostrarBienvenida = false
}

// Prueba un plan del catálogo; si sale bien actualiza el usuario y fuerza la recarga.
suspend fun probarPlanEnPantalla(
    app: EstadoApp,
    catalogo: PlanCatalogo,
    recarga: MutableState<Int>,
    error: MutableState<String?>
) {
    runCatching { app.api.probarPlan(catalogo.clave) }
        .onSuccess {
            app.usuario = it
            recarga.value++
        }
        .onFailure { error.value = mensajeDeError(it) }
}
