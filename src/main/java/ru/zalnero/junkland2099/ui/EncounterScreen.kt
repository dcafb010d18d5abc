/*
 * Draws the current encounter from the view model: a background image or plain fill, a dark
 * overlay, a heading, an actor picture, the encounter text and one button per option. Option
 * buttons pass their id to vm.chooseEncounter, and the last button calls vm.dismissEncounter.
 */
package ru.zalnero.junkland2099.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalnero.junkland2099.GameViewModel

/** Text encounter screen with choice options. */
@Composable
fun EncounterScreen(vm: GameViewModel) {
    // Nothing is drawn while there is no encounter, so later lines can read enc without null
    // checks.
    val enc = vm.encounter ?: return
    val g = vm.gfx
    Box(Modifier.fillMaxSize()) {
        // The plain Dirt fill is used when gfx or its encounter background is null.
        g?.bgEncounter?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Box(Modifier.fillMaxSize().background(Dirt))
        // Dark translucent overlay over the background
        Box(Modifier.fillMaxSize().background(Color(0xAA1A1410)))
        // The remembered scroll state lets long text and many options scroll, and keeps the
        // position across recompositions.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("ВСТРЕЧА", color = Acid, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            g?.actor("goat")?.let { Image(it, null, Modifier.fillMaxWidth().height(140.dp),
                contentScale = ContentScale.Fit) }
            JunkPanel(g) { Text(enc.text, color = Sand, fontSize = 16.sp, lineHeight = 22.sp) }
            enc.options.forEach { o ->
                Action(o.text, g) { vm.chooseEncounter(o.id) }
            }
            TextButton(onClick = { vm.dismissEncounter() }) { Text("Обойти стороной", color = Sand) }
        }
    }
}
