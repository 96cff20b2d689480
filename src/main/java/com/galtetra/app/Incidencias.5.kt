package com.galtetra.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// Tipos en los que se pregunta si son con goce de sueldo.
private val SOLICITABLES = listOf("permiso", "vacaciones", "incapacidad")

/**
 * Contenido de la hoja para registrar una incidencia (encargada) o solicitarla.
 */
@Composable
internal fun ColumnScope.sheetContent(
    registrar: Boolean,
    conMonto: Boolean,
    scope: CoroutineScope,
    app: EstadoApp,
    colaboradorId: Int?,
    setColaboradorId: (Int?) -> Unit,
    tipos: List<String>,
    tipo: String,
    setTipo: (String) -> Unit,
    bonoTipo: Int,
    setBonoTipo: (Int) -> Unit,
    setPickerTarget: (String?) -> Unit,
    fechaDesde: LocalDate,
    fechaHasta: LocalDate?,
    mostrarHasta: Boolean,
    monto: String,
    setMonto: (String) -> Unit,
    sinGoce: Boolean,
    setSinGoce: (Boolean) -> Unit,
    bonoMonto: String,
    setBonoMonto: (String) -> Unit,
    motivo: String,
    setMotivo: (String) -> Unit,
    enviando: Boolean,
    setEnviando: (Boolean) -> Unit,
    error: String?,
    setError: (String?) -> Unit,
    onEnviar: () -> Unit,
) {
    // Scrolls vertically so the submit button can still be reached when the keyboard or extra
    // fields take up space.
    Column(
        Modifier
            .padding(horizontal = Marca.espacioM)
            .padding(bottom = Marca.espacioL)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(Marca.espacioS),
    ) {
        Text(
            if (registrar) "Registrar incidencia" else "Solicitar",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )

        // Persona (solo encargada).
        if (registrar) {
            Text("Persona", fontWeight = FontWeight.SemiBold)
            // Scrolls sideways so a large team stays on one line.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null team shows no chips, and the button stays disabled until an id is set
                // elsewhere.
                app.equipo.orEmpty().forEach { m ->
                    FilterChip(
                        selected = colaboradorId == m.id,
                        onClick = { setColaboradorId(m.id) },
                        label = { Text(m.nombre.substringBefore(' ')) },
                        leadingIcon = { Avatar(m.foto, m.nombre, 22.dp) },
                    )
                }
            }
        }

        // Tipo.
        Text("Tipo", fontWeight = FontWeight.SemiBold)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
        for (t in tipos) {
            FilterChip(
                selected = tipo == t,
                onClick = {
                    setTipo(t)
                    if (t != "multa") setBonoTipo(0)
                },
                label = { Text("${ICONOS_INC[t]} ${TIPOS_INC[t]}") },
            )
        }
        }

        // Fechas.
        Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            // The strings "desde" and "hasta" tell the caller which date the picker should update.
            OutlinedButton(onClick = { setPickerTarget("desde") }, modifier = Modifier.weight(1f)) {
                Icon(Icons.Filled.Event, null)
                Spacer(Modifier.width(6.dp))
                Text(nombreDia(fechaDesde))
            }
            if (mostrarHasta) {
                OutlinedButton(onClick = { setPickerTarget("hasta") }, modifier = Modifier.weight(1f)) {
                    Text(fechaHasta?.let { "al ${nombreDia(it)}" } ?: "¿Hasta?")
                }
            }
        }

        if (conMonto) {
            OutlinedTextField(
                value = monto,
                onValueChange = { setMonto(it.filter(Char::isDigit).take(3)) },
                label = { Text("Porcentaje") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Con o sin goce: solo se pide al registrar permiso, vacaciones o incapacidad.
        if (registrar && tipo in SOLICITABLES) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(
                    checked = sinGoce,
                    onCheckedChange = { setSinGoce(it) },
                )
                Spacer(Modifier.width(Marca.espacioS))
                Text("Con goce de sueldo")
            }
        }

        // Bono: la encargada solo decide si hay bono y cuánto; los descuentos no
        // se ingresan aquí.
        if (registrar) {
            Text("Bono (opcional)", fontWeight = FontWeight.SemiBold)
            Text(
                "Los descuentos no se ponen a mano: si el reglamento que la persona aceptó los tiene, la app los aplica sola.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(0 to "Ninguno", 1 to "Bono").forEach { (tipoBono, etiqueta) ->
                    FilterChip(
                        selected = bonoTipo == tipoBono,
                        onClick = { setBonoTipo(tipoBono) },
                        label = { Text(etiqueta) }
                    )
                }
            }
            // Solo se pide el monto si hay bono.
            if (bonoTipo != 0) {
                OutlinedTextField(
                    value = bonoMonto,
                    onValueChange = { setBonoMonto(it.filter { c -> c.isDigit() || c == '.' }.take(9)) },
                    label = { Text("Monto ($)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        OutlinedTextField(
            value = motivo,
            onValueChange = { setMotivo(it.take(500)) },
            label = { Text(if (registrar) "Qué pasó" else "Motivo") },
            modifier = Modifier.fillMaxWidth(),
        )
        if (!registrar) {
            Text(
                "La administración la revisa y te avisa si la aprueba.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Button(
            onClick = {
                scope.launch {
                    // Clears any earlier error before the request, so an old message does not stay
                    // visible while sending.
                    setEnviando(true); setError(null)
                    // The button is enabled only while colaboradorId is non-null, so the person
                    // field is never sent empty. When not registering, the chips are hidden and
                    // the caller must supply the id. BONO_TIPO and BONO_MONTO are sent in every
                    // request. An empty or unparsable amount, such as "1.2.3", which the field
                    // filter allows, is sent as 0.0.
                    val campos = mutableListOf<Pair<String, JsonElement>>(
                        Accion.COLABORADOR to JsonPrimitive(colaboradorId),
                        Accion.TIPO to JsonPrimitive(tipo),
                        Accion.F_DESDE to JsonPrimitive(fechaDesde.toString()),
                        Accion.MOTIVO to JsonPrimitive(motivo.trim()),
                        // El tipo de bono se envía siempre, incluso 0 (ninguno).
                        Accion.BONO_TIPO to JsonPrimitive(bonoTipo),
                        Accion.BONO_MONTO to JsonPrimitive(bonoMonto.toDoubleOrNull() ?: 0.0),
                    )
                    // F_HASTA is left out when the end date is hidden or not yet chosen. The
                    // server then gets only F_DESDE.
                    if (mostrarHasta && fechaHasta != null) {
                        campos += NUsuarios.F_HASTA to JsonPrimitive(fechaHasta.toString())
                    }
                    if (conMonto) {
                        // An empty percentage leaves MONTO out of the request instead of sending
                        // 0.
                        monto.toIntOrNull()?.let { campos += NUsuarios.MONTO to JsonPrimitive(it) }
                    }
                    // Uses the same condition that shows the switch, so CON_GOCE is sent only when
                    // the user could see it.
                    if (registrar && tipo in SOLICITABLES) {
                        campos += NUsuarios.CON_GOCE to JsonPrimitive(sinGoce)
                    }
                    val cuerpoFinal = jsonDe(*campos.toTypedArray())
                    runCatching {
                        // A missing or non-numeric CANCELADO counts as 0 released appointments.
                        // The success message then leaves out the count.
                        val r = app.post(if (registrar) Accion.HR_REGISTRAR else Accion.HR_SOLICITAR, cuerpoFinal)
                        (r[Resp.CANCELADO] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                    }
                        .onSuccess { canceladas ->
                            setEnviando(false)
                            onEnviar()
                            app.ui.mensaje(
                                if (registrar) {
                                    if (canceladas > 0) "Registrada. Se liberaron $canceladas citas."
                                    else "Incidencia registrada."
                                } else {
                                    "Solicitud enviada a la administración."
                                },
                            )
                        }
                        .onFailure { setEnviando(false); setError(it.message ?: "No se pudo guardar") }
                }
            },
            enabled = !enviando && colaboradorId != null,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            // The spinner replaces the label while sending. Together with enabled, this blocks a
            // second submission.
            if (enviando) {
                CircularProgressIndicator(
                    Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Text(
                    if (registrar) "Guardar incidencia"
                    else "Pedir permiso",
                )
            }
        }
    }
}
