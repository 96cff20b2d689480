/*
 * Runs the supplies screen. It loads the missing and bought supplies from the API, lets the user
 * tick items as bought, add or edit them in a bottom sheet, and start an in-store purchase. A
 * purchase in progress is a CompraEnCurso held in PantallaInsumos and passed to
 * estado.guardarCompra on every change, so while it exists PantallaCompra replaces the whole list.
 * Finishing a purchase returns a summary, or null when the purchase stays queued, and bumps the
 * reload counter, which reruns the loading effect. On its first run that effect also resends the
 * purchases in estado.porSubir before fetching the list.
 */
package com.galtetra.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.launch

/** Insumos: lo que falta comprar, lo comprado, y la compra en la tienda (guardada hasta mandarla). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PantallaInsumos(estado: EstadoApp) {
    // Reload counter: each increment reruns the LaunchedEffect below, and the value 0 marks the
    // first load, the only run that resends the offline queue.
    val recarga = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    // Seeded from the purchase saved earlier, so reopening Insumos goes back to an unfinished
    // in-store purchase instead of the list.
    var compra by remember { mutableStateOf(estado.compraGuardada()) }
    var resumen by remember { mutableStateOf<ResumenCompra?>(null) }
    var abierto by remember { mutableStateOf<Insumo?>(null) }
    var sugerida by remember { mutableStateOf<SugerenciaInsumo?>(null) }
    var nuevo by remember { mutableStateOf(false) }
    // Ids of the missing items ticked for "Marcar comprados"; the list is cleared after each
    // attempt, whether it succeeds or fails.
    val elegidos = remember { mutableStateListOf<Int>() }
    val scope = rememberCoroutineScope()
    // Each queued purchase is resent. A success drops it, an ErrorApi drops it too, and any other
    // exception keeps it in the saved queue.
    LaunchedEffect(recarga.value) {
        // Al abrir, primero las compras que no se pudieron mandar; se quedan en la cola solo si vuelve a faltar conexión.
        if (recarga.value == 0) estado.guardarPorSubir(estado.porSubir().filter { p ->
            runCatching { estado.api.registrarCompra(p) }.exceptionOrNull().let { it != null && it !is ErrorApi }
        })
        // The list is fetched after the queue is resent, so its totals include any purchase that
        // just went through; on failure the previous estado.insumos stays and only the error text
        // changes.
        runCatching { estado.api.insumos() }.onSuccess { estado.insumos = it; error.value = null }.onFailure { error.value = mensajeDeError(it) }
    }
    // The state is copied to a local val so the smart cast to non-null works on the delegated
    // property.
    val c = compra
    if (c != null) {
        // While a purchase exists, only PantallaCompra is drawn. Each edit is kept in state and
        // saved; finishing clears the local purchase, shows the summary and reloads the list.
        PantallaCompra(estado, c, { compra = it; estado.guardarCompra(it) }) { r ->
            compra = null; resumen = r; recarga.value++
            if (r == null) aviso = "Sin conexión: la compra se manda sola la próxima vez que abras Insumos."
        }
        return
    }
    val d = estado.insumos
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Titulo("Insumos", "Lo que falta comprar y la compra en la tienda.") { estado.subMas = null }
        // With no data yet, the loading or error placeholder is shown and the rest of the column
        // is skipped.
        if (d == null) return@Column Cargando(error.value)
        Column(Modifier.padding(horizontal = Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            resumen?.let { r -> TarjetaResumen(r) { resumen = null } }
            // El aviso se queda aunque la recarga que le sigue falle (p. ej. la compra que se mandará sola).
            listOfNotNull(error.value, aviso).distinct().forEach { Text(it, color = MaterialTheme.colorScheme.primary) }
            Button({ nuevo = true }) { Text("Agregar insumo") }
            if (d.sugerencias.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // A suggestion chip opens the new-insumo sheet prefilled from that suggestion.
                d.sugerencias.forEach { s -> AssistChip({ sugerida = s; nuevo = true }, { Text("+ ${s.producto}") }) }
            }
            Text("Falta comprar · ${d.total_estimado.dinero()}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Tapping a row opens the edit sheet, and the checkbox appears only when puede_comprar
            // is true. The supporting text joins the non-null parts with " · ", for example
            // quantity and unit, the estimate, the provider name found by id_proveedor, and "no lo
            // hallaron 2 veces" only when no_hallado > 0 ("vez" when it is 1).
            d.falta.forEach { i ->
                ListItem({ Text(i.producto) }, Modifier.clickable { abierto = i },
                    leadingContent = if (d.puede_comprar) ({ Checkbox(i.id in elegidos, { if (it) elegidos.add(i.id) else elegidos.remove(i.id) }) }) else null,
                    supportingContent = {
                        Text(listOfNotNull("${i.cantidad.corto()} ${i.unidad ?: ""}".trim(), i.estimado?.dinero(), d.proveedores.find { it.id == i.id_proveedor }?.nombre,
                            "no lo hallaron ${i.no_hallado} ${if (i.no_hallado == 1) "vez" else "veces"}".takeIf { i.no_hallado > 0 }).joinToString(" · "))
                    },
                    trailingContent = { IconButton({ scope.launch { quitarInsumo(estado, i, error, recarga) } }) { Icon(Icons.Filled.Close, "Quitar ${i.producto}") } })
            }
            // The buying actions need puede_comprar and at least one missing item.
            if (d.puede_comprar && d.falta.isNotEmpty()) {
                Button({
                    scope.launch {
                        // Sends the ticked ids. On success the notice shows the expense amount
                        // when the server created a gasto, and "Listo." otherwise.
                        runCatching { estado.api.comprarInsumos(elegidos.map { CompraInsumo(it) }) }
                            .onSuccess { r -> elegidos.clear(); aviso = r.gasto?.let { "Quedó en tus gastos: ${it.monto.dinero()}." } ?: "Listo." }
                            // Lo elegido puede ya no estar en la lista (p. ej. "ya_comprado"): se limpia y el mensaje queda.
                            .onFailure { elegidos.clear(); aviso = mensajeDeError(it) }
                        // Reloads either way, so bought items move to Comprado and stale
                        // selections disappear from the list.
                        recarga.value++
                    }
                }, enabled = elegidos.isNotEmpty()) { Text("Marcar comprados") }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                    // A purchase with no provider marks every item as "de aquí". It is saved
                    // immediately, so it survives leaving the screen.
                    OutlinedButton({ compra = nuevaCompra(d, null).also { estado.guardarCompra(it) } }) { Text("Ir de compras") }
                    // One button for each provider with pending items. With a provider, an item
                    // counts as "de aquí" when it has that provider or none; for example, when
                    // buying at provider 3, an item of provider 5 shows "De otro proveedor".
                    d.proveedores.filter { it.pendientes > 0 }.forEach { p ->
                        OutlinedButton({ compra = nuevaCompra(d, p).also { estado.guardarCompra(it) } }) { Text("Comprar en ${p.nombre}") }
                    }
                }
            }
            if (d.comprados.isNotEmpty()) Text("Comprado", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Bought rows show the purchase date, the amount paid and anoto, skipping whichever of
            // these is null.
            d.comprados.forEach { i ->
                ListItem({ Text(i.producto) }, supportingContent = { Text(listOfNotNull(i.comprado?.let(::fechaDe), i.pagado?.dinero(), i.anoto).joinToString(" · ")) })
            }
        }
    }
    // One sheet serves both add (nuevo) and edit (abierto). Closing resets all three values, which
    // removes the sheet and its remembered fields; listo reloads the list, and proveedores is
    // empty while no data is loaded.
    if (nuevo || abierto != null) HojaInsumo(estado, abierto, sugerida, d?.proveedores.orEmpty(), { recarga.value++ }) { nuevo = false; abierto = null; sugerida = null }
}

/** Compra nueva con lo que falta; con proveedor, lo suyo (o sin proveedor) va primero como "de aquí". */
private fun nuevaCompra(d: RespInsumos, p: Proveedor?) = CompraEnCurso(UUID.randomUUID().toString(), p?.id, p?.nombre,
    d.falta.map { ItemEnCompra(it.id, it.producto, it.cantidad, it.unidad, it.precio, it.ultimo_precio, p == null || it.id_proveedor == null || it.id_proveedor == p.id, precio = it.precio ?: it.ultimo_precio) })

/**
 * Add/edit sheet for one insumo. Fields start from the edited insumo, then from the suggestion,
 * then from defaults ("1" for quantity). Saving hands every field state, listo, cerrar and the
 * error state to guardarInsumo.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun HojaInsumo(estado: EstadoApp, i: Insumo?, s: SugerenciaInsumo?, proveedores: List<Proveedor>, listo: () -> Unit, cerrar: () -> Unit) {
    // An unkeyed remember is enough here, because the sheet leaves composition whenever it closes,
    // so each opening starts from fresh values.
    val producto = remember { mutableStateOf(i?.producto ?: s?.producto ?: "") }
    val cantidad = remember { mutableStateOf(i?.cantidad?.corto() ?: "1") }
    val unidad = remember { mutableStateOf(i?.unidad ?: s?.unidad ?: "") }
    // The price prefers the insumo's own price over the suggestion's, and stays blank when neither
    // has one.
    val precio = remember { mutableStateOf((i?.precio ?: s?.precio)?.corto() ?: "") }
    val prov = remember { mutableStateOf(i?.id_proveedor) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = cerrar) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text(if (i == null) "Agregar insumo" else "Editar insumo", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Casilla(producto, "Producto")
            Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                Casilla(cantidad, "Cantidad", true, Modifier.weight(1f))
                Casilla(unidad, "Unidad", modifier = Modifier.weight(1f))
            }
            Casilla(precio, "Precio por unidad", true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // Tapping the selected provider clears the choice to null, and tapping another one
                // selects it, so at most one provider is chosen.
                proveedores.forEach { p -> FilterChip(prov.value == p.id, { prov.value = if (prov.value == p.id) null else p.id }, { Text(p.nombre) }) }
            }
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // Saving runs in the sheet's coroutine scope. guardarInsumo receives the error state,
            // so a failure can be shown above this button.
            Button({ scope.launch { guardarInsumo(i, estado, producto, cantidad, unidad, precio, prov, listo, cerrar, error) } }, Modifier.fillMaxWidth(),
                content = ComposableSingletonsHerramientas.`lambda$1307927138`)
        }
    }
}

/** Lo que quedó de la compra mandada. */
@Composable
private fun TarjetaResumen(r: ResumenCompra, cerrar: () -> Unit) {
    // Optional lines appear only when they apply: off-list spending above zero, each price change
    // as before → now (difference), the products not found, and an expense note when id_gasto is
    // set.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Marca.espacioM)) {
            Text("Compra registrada" + (r.proveedor?.let { " en $it" } ?: ""), fontWeight = FontWeight.Bold)
            Text("Total ${r.total.dinero()} · planeado ${r.planeado.dinero()} · ${r.comprados} productos")
            if (r.fuera_lista > 0) Text("Fuera de la lista: ${r.fuera_lista.dinero()}")
            r.cambios_precio.forEach { Text("${it.producto}: ${it.antes.dinero()} → ${it.ahora.dinero()} (${it.diferencia.dinero()})") }
            if (r.no_encontrados.isNotEmpty()) Text("No había: ${r.no_encontrados.joinToString()}")
            if (r.id_gasto != null) Text("Quedó en tus gastos.")
            TextButton(cerrar, content = ComposableSingletonsHerramientas.`_lambda$_65660716`)
        }
    }
}

/** La compra en la tienda: se marca lo encontrado, con cantidad y precio reales, y lo que se compró fuera de la lista. */
@Composable
private fun PantallaCompra(estado: EstadoApp, c: CompraEnCurso, cambiar: (CompraEnCurso?) -> Unit, terminado: (ResumenCompra?) -> Unit) {
    // Local state holds only the off-list item being typed and the sending flag. The purchase
    // itself lives in c, and every change goes out through cambiar as a new copy.
    val error = remember { mutableStateOf<String?>(null) }
    val enviando = remember { mutableStateOf(false) }
    val producto = remember { mutableStateOf("") }
    val cantidad = remember { mutableStateOf("1") }
    val precio = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Titulo("De compras", c.proveedor) { estado.subMas = null }
        Column(Modifier.padding(horizontal = Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text("Planeado ${c.planeado.dinero()} · Llevas ${c.llevas.dinero()} · Sin marcar ${c.sinMarcar}", fontWeight = FontWeight.Bold)
            // Sorting by !deAqui puts this store's items first, because false sorts before true,
            // and keeps their relative order. An edit replaces the item by id in the unsorted
            // list.
            c.items.sortedBy { !it.deAqui }.forEach { i ->
                FilaCompra(i) { n -> cambiar(c.copy(items = c.items.map { if (it.id == n.id) n else it })) }
            }
            Text("Fuera de la lista", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            c.extras.forEach { x -> Text("${x.producto} · ${x.cantidad.corto()} × ${x.precio.dinero()}") }
            Casilla(producto, "Producto")
            Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                Casilla(cantidad, "Cantidad", true, Modifier.weight(1f))
                Casilla(precio, "Precio", true, Modifier.weight(1f))
            }
            TextButton({
                // A quantity that does not parse falls back to 1.0, and a price to 0.0; for
                // example "Guantes", cantidad "" and precio "35" add 1 × 35.
                cambiar(c.copy(extras = c.extras + ExtraCompra(producto.value.trim(), numero(cantidad.value) ?: 1.0, null, numero(precio.value) ?: 0.0)))
                // The quantity is kept for the next extra; only the name and price are cleared.
                producto.value = ""; precio.value = ""
            }, enabled = producto.value.isNotBlank()) { Text("Agregar a la compra") }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // enviando is set before launching, so the disabled button blocks a second tap; the
            // button also needs c.hayAlgo.
            Button({ enviando.value = true; scope.launch { enviarCompraEnCurso(c, estado, terminado, error, enviando) } }, Modifier.fillMaxWidth(),
                enabled = c.hayAlgo && !enviando.value) { Text("Terminar compra") }
            // Passing null to cambiar makes the parent drop the purchase and call
            // estado.guardarCompra(null).
            TextButton({ cambiar(null) }, Modifier.fillMaxWidth()) { Text("Cancelar compra") }
        }
    }
}

/**
 * One card for each planned item. Two chips set estado to "encontrado" or "no", and tapping the
 * active chip returns the item to "pendiente". Only found items show editable quantity and price.
 */
@Composable
private fun FilaCompra(i: ItemEnCompra, cambiar: (ItemEnCompra) -> Unit) {
    // Keyed by item id, so the raw typed text survives recomposition even while it does not parse,
    // such as "1.", and resets when the card shows a different item.
    val cantidad = remember(i.id) { mutableStateOf(i.cantidad.corto()) }
    val precio = remember(i.id) { mutableStateOf(i.precio?.corto() ?: "") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text("${i.producto} · ${i.cantidadPlan.corto()} ${i.unidad ?: ""}", fontWeight = FontWeight.Bold)
            if (!i.deAqui) Text("De otro proveedor", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                FilterChip(i.estado == "encontrado", { cambiar(i.copy(estado = if (i.estado == "encontrado") "pendiente" else "encontrado")) }, { Text("Lo encontré") })
                FilterChip(i.estado == "no", { cambiar(i.copy(estado = if (i.estado == "no") "pendiente" else "no")) }, { Text("No había") })
            }
            if (i.estado == "encontrado") Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                val m = Modifier.weight(1f)
                // The quantity is sent up only when the text parses, so clearing the field keeps
                // the last number. The price is sent every time and becomes null when it does not
                // parse.
                OutlinedTextField(cantidad.value, { cantidad.value = it; numero(it)?.let { n -> cambiar(i.copy(cantidad = n)) } }, m, label = { Text("Cantidad") }, singleLine = true)
                OutlinedTextField(precio.value, { precio.value = it; cambiar(i.copy(precio = numero(it))) }, m, label = { Text("Precio") }, singleLine = true)
            }
            // Differences under 0.005 in absolute value are not shown. For example, -2.5 shows
            // "Bajó" with 2.5, and 0.003 shows nothing.
            i.diferenciaUnidad?.takeIf { i.estado == "encontrado" && abs(it) >= 0.005 }?.let {
                Text((if (it > 0) "Subió " else "Bajó ") + "${abs(it).dinero()} por unidad", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
