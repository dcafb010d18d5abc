/*
 * Draws the hub screen straight from GameViewModel fields, with every button calling a vm method
 * and showing its result on a later recomposition. The screen stacks a background, the caravan
 * panel, one button per road touching the current node, a fight button, the workbench, the
 * inventory, the supply and reset buttons, the pack and update panel, and the journal. Graphics
 * are optional: every image is skipped when vm.gfx or the particular asset is null, so the text
 * always renders.
 */
package ru.zalnero.junkland2099.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.keel.runtime.scenario.JunklandDemo
import ru.zalnero.junkland2099.GameViewModel

/** Hub: the caravan, its supplies and stock, roads, workbench, fight, content pack and journal. */
@Composable
fun HubScreen(vm: GameViewModel) {
    // Journal and inventory are not Compose state; reading tick recomposes after bump().
    vm.tick
    // g is null when graphics are not loaded, which is why every image below is reached through ?.
    val g = vm.gfx
    val travel = vm.travel
    // here is the node the caravan stands at, used below for its map art and label.
    val here = travel.world.node(travel.at)
    Box(Modifier.fillMaxSize()) {
        // Falls back to a flat dirt fill when graphics are not loaded or lack this background.
        g?.bgHub?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Box(Modifier.fillMaxSize().background(Dirt))
        // A dark overlay with alpha 0xAA sits over the background so the light text stays
        // readable.
        Box(Modifier.fillMaxSize().background(Color(0xAA1A1410)))
        // The column scrolls because the journal and inventory can push it past the screen height.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            g?.banner?.let { Image(it, null, Modifier.fillMaxWidth().height(64.dp), contentScale = ContentScale.Fit) }
            Text("КАРАВАН", color = Acid, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            JunkPanel(g) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    vm.spriteFor("player")?.let { Image(it, null, Modifier.size(56.dp), contentScale = ContentScale.Fit) }
                    Column {
                        Text(vm.caravan.name, color = Sand, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Спутники: ${vm.caravan.companions.joinToString()}", color = Sand, fontSize = 13.sp)
                    }
                }
                // World art is looked up by the node's map id, and a missing key simply drops the
                // image.
                g?.world?.get(here.map)?.let { Image(it, null, Modifier.fillMaxWidth().height(96.dp), contentScale = ContentScale.Crop) }
                Text("Стоим: ${here.label}. Фаза: ${travel.calendar.phase}", color = Sand, fontSize = 14.sp)
                Text("Вода ${travel.supplies.water}, топливо ${travel.supplies.fuel}", color = Sand, fontSize = 14.sp)
            }
            // Roads are matched from either end, so the destination is whichever end is not the
            // current node; an edge listed twice would give two buttons.
            travel.world.edges.filter { it.from == travel.at || it.to == travel.at }.forEach { e ->
                val to = if (e.from == travel.at) e.to else e.from
                Action("В путь: ${travel.world.node(to).label}", g) { vm.travelTo(to) }
            }
            Action("Драка", g) { vm.startCombat() }
            // Recipes come from the mounted pack, or from the demo recipes when no pack is
            // mounted.
            JunkPanel(g) {
                Text("ВЕРСТАК", color = Acid, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                (vm.pack?.recipes ?: JunklandDemo.recipes()).forEach { r ->
                    Action("Собрать: ${r.name}", g) { vm.craft(r.id) }
                }
            }
            JunkPanel(g) {
                Text("ИНВЕНТАРЬ", color = Acid, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("Оружие: ${vm.weaponLabel(vm.playerWeapon())}", color = Sand, fontSize = 14.sp)
                // An item is named by its pack nameKey through vm.label, falling back to the raw
                // protoId when there is no pack or the item is not in it.
                vm.inventory.stacks.forEach { s ->
                    val name = vm.pack?.items?.get(s.protoId)?.let { vm.label(it.nameKey) } ?: s.protoId
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        g?.icon(s.protoId)?.let { Image(it, null, Modifier.size(24.dp)) }
                        Text("$name × ${s.qty}", color = Sand, fontSize = 14.sp)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Action("Пополнить припасы", g) { vm.restock() }
                Action("Новая вылазка", g) { vm.resetWorld() }
            }
            JunkPanel(g) {
                // The panel shows the pack version, any mount error in red, and updateStatus, the
                // text of the last update check.
                Text("Пакет ${vm.packVersion()}", color = Sand, fontSize = 14.sp)
                vm.packError?.let { Text("Ошибка пакета: $it", color = Blood, fontSize = 13.sp) }
                Text(vm.updateStatus, color = Sand, fontSize = 13.sp)
                // Only the label depends on vm.updating; the button calls checkUpdates in either
                // state.
                Action(if (vm.updating) "Проверяем…" else "Проверить обновления", g) { vm.checkUpdates() }
            }
            JunkPanel(g) {
                Text("ЖУРНАЛ", color = Acid, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // asReversed is a reversed view of the list, not a copy, so the newest entry shows
                // first.
                vm.journal.asReversed().forEach { Text(it, color = Sand, fontSize = 12.sp) }
            }
        }
    }
}
