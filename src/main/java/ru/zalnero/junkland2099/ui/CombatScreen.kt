/*
 * Draws the combat screen from the view model's combat state and sends taps and button presses
 * back to the view model. Each recomposition reads the combat object, the current combatant and
 * the attack preview, and a keyed effect steps the battle automatically. The board fits every map
 * hex into the available area with one shared scale and offset. Drawing and tap hit-testing both
 * call fitLayout with the same hexes and size, so a tap resolves against the same positions that
 * were drawn. If the view model has no combat, nothing is drawn.
 */
package ru.zalnero.junkland2099.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.keel.runtime.combat.AttackMode
import app.keel.runtime.combat.BodyPart
import app.keel.runtime.combat.CombatEnd
import app.keel.runtime.combat.CombatSpeed
import app.keel.runtime.combat.Team
import app.keel.runtime.hex.Hex
import app.keel.runtime.hex.hexToScreen
import kotlinx.coroutines.delay
import ru.zalnero.junkland2099.GameViewModel
import ru.zalnero.junkland2099.Gfx
import kotlin.math.roundToInt

/**
 * Combat screen.
 *  • Hex battlefield: per-hex isometric sprite when Gfx is loaded, else
 *    procedural flat hexes.
 *  • Tap a hex to hand it to the view model; FIRE attacks the selected target.
 *    HP bars over units; flat hexes are colored by team.
 *  • Bottom panel: Snap Shot vs Aimed (pick body part).
 *  • AUTO mode: plays the battle out, stopping on victory/defeat.
 */
@Composable
fun CombatScreen(vm: GameViewModel) {
    val tick = vm.tick
    // With no active combat the screen composes nothing and returns at once.
    val cb = vm.combat ?: return
    val cur = cb.current()
    val preview = vm.preview()
    val gfx = vm.gfx

    // AUTO driver: whenever the keys change (tick, current combatant, mode, speed, result)
    // take one step after a short delay. Each autoAct changes the keys again, so the
    // battle plays out step by step until it is finished.
    LaunchedEffect(tick, cur?.id, cb.auto, cb.speed, cb.finished) {
        if (cb.finished != CombatEnd.NONE) return@LaunchedEffect
        // Without AUTO only enemy turns are stepped automatically, so the player acts by hand.
        // With AUTO on, every combatant's turn is stepped.
        if (cb.current() == null || (!cb.auto && cb.current()?.team != Team.ENEMY)) return@LaunchedEffect
        // At X2 each step waits 280 ms, otherwise 650 ms. If a key changes during the wait, the
        // effect restarts and this pending step is cancelled.
        delay(if (cb.speed == CombatSpeed.X2) 280L else 650L)
        vm.autoAct()
    }

    Column(Modifier.fillMaxSize().background(Dirt), verticalArrangement = Arrangement.Top) {
        // ── Header: whose turn / result ─────────────────────────────────
        Text(
            when (cb.finished) {
                CombatEnd.PLAYER_WIN -> "ПОБЕДА"
                CombatEnd.PLAYER_LOSE -> "ПОРАЖЕНИЕ"
                // While the fight runs, the header shows the current combatant's name and AP. With
                // no current combatant it shows a dash and 0/0.
                CombatEnd.NONE -> "БОЙ  ${cur?.name ?: "—"}  ОД ${cur?.ap ?: 0}/${cur?.maxAp ?: 0}"
            },
            color = if (cb.finished == CombatEnd.PLAYER_LOSE) Blood else Acid,
            fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )

        // ── Battlefield ────────────────────────────────────────────────
        val bgBmp = gfx?.bgCombat
        // The weight makes the battlefield take all the height the fixed rows and the 120 dp log
        // leave over. The optional background image sits under the hex canvas.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            if (bgBmp != null)
                Image(bgBmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            HexBoard(vm, gfx, Modifier.fillMaxSize())
        }

        // ── Player / target HP ──────────────────────────────────────────
        val pl = cb.combatants["player"]
        // This shows the first enemy in the map's iteration order, not vm.selectedTargetId.
        val tgt = cb.combatants.values.firstOrNull { it.team == Team.ENEMY }
        Text(
            buildString {
                // Magazine count is appended only for weapons whose magSize is above zero.
                pl?.let { append("${it.name} HP ${it.hp}/${it.maxHp}"); if (it.weapon.magSize > 0) append("  магазин ${it.mag}/${it.weapon.magSize}") }
                tgt?.let { append("   │   ${it.name} HP ${it.hp}/${it.maxHp}") }
            },
            color = Sand, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 12.dp),
        )

        // ── Prediction ─────────────────────────────────────────────────
        preview?.let {
            // A valid preview shows chance, AP cost and distance. An invalid one shows its reason
            // in the warning color.
            Text(
                if (it.valid) "Прицел ${if (vm.attackMode == AttackMode.AIMED) vm.bodyPart.name else "SNAP"}  " +
                    "шанс ${it.chance}%  ОД ${it.apCost}  дист ${it.dist}"
                else "Нельзя: ${it.reason}",
                color = if (it.valid) Acid else Blood,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }

        // ── Attack mode + target body part ─────────────────────────────
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            ModeChip("SNAP", vm.attackMode == AttackMode.SNAP) { vm.setSnap() }
            // Each body-part chip's selected state comes from vm.bodyPart alone. Tapping one
            // switches to aimed mode for that part.
            ModeChip("Глаза", vm.bodyPart == BodyPart.EYES) { vm.setAimed(BodyPart.EYES) }
            ModeChip("Пах", vm.bodyPart == BodyPart.GROIN) { vm.setAimed(BodyPart.GROIN) }
            ModeChip("Колено", vm.bodyPart == BodyPart.KNEE) { vm.setAimed(BodyPart.KNEE) }
        }

        // ── Actions ───────────────────────────────────────────────────
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            Action("Огонь", gfx) { vm.fire() }
            Action("Перезаряд", gfx) { vm.reload() }
            Action("Ход", gfx) { vm.endTurn() }
            Action(if (cb.auto) "Авто ВКЛ" else "Авто", gfx) { vm.toggleAuto() }
            Action(cb.speed.name, gfx) { vm.toggleSpeed() }
            // The leave button appears only once the fight has a result.
            if (cb.finished != CombatEnd.NONE) Action("В караван", gfx) { vm.leaveCombat() }
        }

        // ── Log ───────────────────────────────────────────────────────
        val panelBmp = gfx?.panel
        // The panel bitmap is drawn as a nine-slice behind the log if it is loaded, otherwise a
        // flat fill is used. Only the last 8 log entries are shown, newest first.
        Column(
            Modifier.fillMaxWidth().height(120.dp)
                .then(if (panelBmp != null)
                    Modifier.drawBehind { drawNineSlice(panelBmp, Rect(0f, 0f, size.width, size.height), gfx.nineInset) }
                else Modifier.background(Panel))
                .verticalScroll(rememberScrollState()).padding(8.dp),
        ) { cb.log.takeLast(8).asReversed().forEach { Text(it, color = Sand, fontSize = 11.sp) } }
    }
}

// ── ModeChip — mode-toggle pill (Snap / Eyes / Groin / Knee) ───────────────
@Composable
private fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 12.sp) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Panel,
            labelColor = Sand,
            selectedContainerColor = Acid,
            selectedLabelColor = Dirt,
        ),
    )
}

// ── HexBoard — isometric sprites or flat hexes, tap to select a hex ────────
@Composable
private fun HexBoard(vm: GameViewModel, gfx: Gfx?, modifier: Modifier) {
    val cb = vm.combat ?: return
    val reach = vm.reachable()
    val target = vm.selectedTargetId
    // Keying pointerInput on cb restarts the tap detector when the combat object changes.
    Canvas(modifier.pointerInput(cb) {
        // Taps farther than the hitHex threshold from every hex center return null and are
        // ignored.
        detectTapGestures { tap ->
            val hex = hitHex(cb.map.allHexes(), tap, size.width.toFloat(), size.height.toFloat(), gfx != null)
                ?: return@detectTapGestures
            vm.onHexTap(hex)
        }
    }) {
        // Sorting by r then q sets the draw order, so later rows paint over earlier ones in both
        // passes.
        val hexes = cb.map.allHexes().sortedWith(compareBy({ it.r }, { it.q }))
        val fit = fitLayout(hexes, size.width, size.height, gfx != null)
        // 32 and 16 are half of the 64×32 iso tile, scaled. For example, scale 2 gives hw 64 and
        // hh 32.
        val hw = fit.scale * 32f    // hex half-width  (iso 64×32)
        val hh = fit.scale * 16f    // hex half-height

        // 1) Ground / grid
        for (h in hexes) {
            val c = fit.center(h)
            val ground = gfx?.hex(h.q, h.r)
            if (ground != null) {
                // Sprite tiles are drawn at 64×32 times the scale. Each side is at least 1 px, so
                // a tiny scale never yields a zero size.
                val dw = (64f * fit.scale).roundToInt().coerceAtLeast(1)
                val dh = (32f * fit.scale).roundToInt().coerceAtLeast(1)
                val tl = fit.topLeft(h)
                drawImage(ground, dstOffset = IntOffset(tl.x.roundToInt(), tl.y.roundToInt()),
                    dstSize = IntSize(dw, dh), filterQuality = FilterQuality.Low)
            } else {
                val occ = cb.map.occupant(h)
                // Fill priority is: player-occupied, then any other occupant, then reachable, then
                // plain ground.
                val fill = when {
                    occ != null && cb.combatants[occ]?.team == Team.PLAYER -> Teal.copy(alpha = 0.85f)
                    occ != null -> Blood.copy(alpha = 0.85f)
                    h in reach -> Acid.copy(alpha = 0.35f)
                    else -> Sand.copy(alpha = 0.18f)
                }
                drawPath(diamond(c, hw, hh), fill)
            }
            // The reachable tint is drawn again on top, so it also shows over sprite tiles.
            if (h in reach) drawPath(diamond(c, hw, hh), Acid.copy(alpha = 0.28f))
            // target ring on the selected enemy hex
            val occ = cb.map.occupant(h)
            // The ring is the accent color on the selected target and white on the combatant whose
            // turn it is. Everything else gets the faint default.
            val ring = when {
                occ != null && occ == target -> Acid
                occ != null -> if (cb.current()?.id == occ) Color.White else Color(0x66C4A574)
                else -> Color(0x66C4A574)
            }
            // The selected target gets a 4 px outline and all other hexes 1.4 px.
            drawPath(diamond(c, hw, hh), ring, style = Stroke(width = if (occ != null && occ == target) 4f else 1.4f))
        }

        // 2) Units + HP bars (painter's order)
        for (h in hexes) {
            // Hexes whose occupant id has no combatant entry are skipped entirely.
            val id = cb.map.occupant(h) ?: continue
            val cmb = cb.combatants[id] ?: continue
            val c = fit.center(h)
            val sprite = vm.spriteFor(id)
            if (sprite != null) {
                val srcH = sprite.height.toFloat()
                // The unit is drawn 5.4 hex half-heights tall, with width following the sprite's
                // aspect ratio. It is raised so 88% of its height is above the hex center. For
                // example, hh 16 and a 50×100 sprite give 86.4×43.2, top at c.y − 76.0.
                val dh = hh * 5.4f
                val dw = dh * (sprite.width.toFloat() / srcH)
                drawImage(sprite,
                    dstOffset = IntOffset((c.x - dw / 2f).roundToInt(), (c.y - dh * 0.88f).roundToInt()),
                    dstSize = IntSize(dw.roundToInt().coerceAtLeast(1), dh.roundToInt().coerceAtLeast(1)),
                    filterQuality = FilterQuality.Low)
            }
            // A maxHp of zero or less gives an empty bar instead of dividing by zero.
            val frac = if (cmb.maxHp <= 0) 0f else cmb.hp.toFloat() / cmb.maxHp
            val bw = hw * 1.2f
            // The bar is 1.2 half-widths wide, centered, and 2.6 half-heights above the hex
            // center.
            val bx = c.x - bw / 2; val by = c.y - hh * 2.6f
            // The dark full-width track is drawn first, then the filled part is drawn over it from
            // the left.
            drawLine(Color(0xFF201810), Offset(bx, by), Offset(bx + bw, by), strokeWidth = 5f)
            drawLine(Acid, Offset(bx, by), Offset(bx + bw * frac, by), strokeWidth = 5f)
        }
    }
}

// ── Layout fit & hit testing ───────────────────────────────────────────────

private fun fitLayout(hexes: List<Hex>, w: Float, h: Float, sprites: Boolean): HexFit {
    // With no hexes, the fit is zero offset and scale 1.
    if (hexes.isEmpty()) return HexFit(0f, 0f, 1f)
    val pts = hexes.map { hexToScreen(it) }
    val minX = pts.minOf { it.first }; val maxX = pts.maxOf { it.first }
    val minY = pts.minOf { it.second }; val maxY = pts.maxOf { it.second }
    // The 110 and 16 margins are in unscaled units and reserve space above and below the grid for
    // unit sprites. They apply only when graphics are loaded.
    val topExtra = if (sprites) 110f else 0f      // room for tall unit sprites
    val botExtra = if (sprites) 16f else 0f
    val tileW = 64f
    // The span adds one 64-wide tile past the rightmost point and one 32-high tile below the
    // lowest. The span is floored at 1 so the scale division never divides by zero.
    val spanW = ((maxX + tileW) - minX).coerceAtLeast(1f)
    val spanH = (maxY + 32f + botExtra - (minY - topExtra)).coerceAtLeast(1f)
    val pad = 16f
    // Taking the smaller ratio keeps the whole span inside both axes, with 16 px padding per side.
    // Example: x 0..128, y 0..64, sprites on, 1000×600 give spanW 192, spanH 222, and s ≈ 2.559.
    val s = minOf((w - pad * 2) / spanW, (h - pad * 2) / spanH)
    val ox = (w - spanW * s) / 2f - minX * s
    // The offsets center the scaled span and shift it by the margin-adjusted minimum. Continuing
    // the example: ox ≈ 254.3 and oy ≈ 16 + 110·2.559 ≈ 297.5.
    val oy = (h - spanH * s) / 2f - (minY - topExtra) * s
    return HexFit(ox, oy, s)
}

/** Map a tap to the nearest hex center within 1.35 hex half-widths. */
private fun hitHex(hexes: List<Hex>, tap: Offset, w: Float, h: Float, sprites: Boolean): Hex? {
    // The fit is recomputed with the same inputs the drawing uses. The min and max do not depend
    // on list order, so the unsorted list gives the same layout.
    val fit = fitLayout(hexes, w, h, sprites)
    val hw = fit.scale * 32f
    val nearest = hexes.minByOrNull {
        val c = fit.center(it); (c.x - tap.x) * (c.x - tap.x) + (c.y - tap.y) * (c.y - tap.y)
    } ?: return null
    val c = fit.center(nearest)
    val d2 = (c.x - tap.x) * (c.x - tap.x) + (c.y - tap.y) * (c.y - tap.y)
    // The threshold is compared squared to avoid a square root. With hw 64, thr is 86.4, so d2
    // must be at most about 7465.
    val thr = hw * 1.35f
    return if (d2 <= thr * thr) nearest else null
}

/**
 * The vertices run top, right, bottom, left around the center, giving a diamond 2·hw wide and 2·hh
 * tall.
 */
private fun diamond(c: Offset, hw: Float, hh: Float): Path = Path().apply {
    moveTo(c.x, c.y - hh); lineTo(c.x + hw, c.y); lineTo(c.x, c.y + hh); lineTo(c.x - hw, c.y); close()
}
