/*
 * Holds the game state for a Compose host and routes UI actions into the runtime systems for
 * travel, text encounters, crafting, hex combat and pack updates. Each action changes state,
 * usually adds a line to a bounded journal, and calls bump so screens recompose. Control moves
 * from the hub through travelTo, which can open the ENCOUNTER screen. From there chooseEncounter
 * can call startCombat and open COMBAT, and leaveCombat returns to HUB. A mounted pack, when
 * present, overrides strings, weapons, recipes, items and rules, and embedded demo defaults are
 * used otherwise. travel and flags are lateinit and are first set by resetWorld in init.
 */
package ru.zalnero.junkland2099

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.keel.content.MountedPack
import app.keel.runtime.combat.AttackMode
import app.keel.runtime.combat.AttackPreview
import app.keel.runtime.combat.AutoBattler
import app.keel.runtime.combat.BodyPart
import app.keel.runtime.combat.CombatEnd
import app.keel.runtime.combat.CombatRules
import app.keel.runtime.combat.CombatSpeed
import app.keel.runtime.combat.CombatSystem
import app.keel.runtime.combat.Combatant
import app.keel.runtime.combat.Team
import app.keel.runtime.combat.WeaponProto
import app.keel.runtime.hex.Hex
import app.keel.runtime.hex.HexMap
import app.keel.runtime.hex.Pathfinder
import app.keel.runtime.inv.Caravan
import app.keel.runtime.inv.CraftResult
import app.keel.runtime.inv.CraftSystem
import app.keel.runtime.inv.Inventory
import app.keel.runtime.rng.SeededRng
import app.keel.runtime.scenario.JunklandDemo
import app.keel.runtime.scenario.Weapons
import app.keel.runtime.smart.SmartRules
import app.keel.runtime.smart.SmartSheet
import app.keel.runtime.world.EncounterResolver
import app.keel.runtime.world.FlagStore
import app.keel.runtime.world.JunklandEncounters
import app.keel.runtime.world.TextEncounter
import app.keel.runtime.world.TravelResult
import app.keel.runtime.world.TravelSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Этот класс только склеивает системы и хранит тонкий UI-стейт.
 */
class GameViewModel(app: Application) : AndroidViewModel(app) {

    // ---- Хаб / путешествие ----
    var pack by mutableStateOf<MountedPack?>(null); private set
    /**
     * Loaded from the mounted pack root. It stays null when no pack is mounted, and then spriteFor
     * returns null.
     */
    var gfx by mutableStateOf<Gfx?>(null); private set
    /**
     * Holds the message of a mount failure. A later successful mount does not clear it.
     */
    var packError by mutableStateOf<String?>(null); private set
    /**
     * Initial status text, replaced by the report message of checkUpdates.
     */
    var updateStatus by mutableStateOf("CDN: https://packs.example"); private set
    /**
     * Keeps checkUpdates from starting a second check while one is running.
     */
    var updating by mutableStateOf(false); private set
    /**
     * travel and flags are replaced together by every resetWorld call.
     */
    lateinit var travel: TravelSystem; private set
    lateinit var flags: FlagStore; private set
    val sheet: SmartSheet = SmartSheet.presetScavenger()
    /**
     * Capacity is given as a lambda that always returns 80 kg.
     */
    val inventory = Inventory(capacityKg = { 80.0 })
    val caravan = Caravan()

    /**
     * note keeps this at most 80 entries. journal returns this same list typed as read-only, so
     * readers see later additions.
     */
    private val journalLog = mutableListOf<String>()
    val journal: List<String> get() = journalLog

    // ---- Энкаунтер / бой ----
    var screen by mutableStateOf(HostScreen.HUB); private set
    var encounter by mutableStateOf<TextEncounter?>(null); private set
    var combat by mutableStateOf<CombatSystem?>(null); private set
    var selectedTargetId by mutableStateOf<String?>(null)
    var attackMode by mutableStateOf(AttackMode.SNAP)
    var bodyPart by mutableStateOf(BodyPart.NONE)

    /** Перерисовка компоузов при изменении несложного состояния. */
    var tick by mutableIntStateOf(0); private set

    /**
     * Order matters: resetWorld must set travel and flags before remountPack or any action uses
     * them. Its clearing start message comes first in the journal, followed by the pack line.
     */
    init {
        caravan.companions += "Пылесос «Санитайзер-13»"
        resetWorld(logStart = true)
        remountPack()
    }

    /**
     * Looks up the pack string table. With no pack or no entry it returns fallback, which defaults
     * to the key itself.
     */
    fun label(key: String, fallback: String = key): String =
        pack?.strings?.get(key) ?: fallback

    /**
     * This version is sent to the update check. It is "embedded" when no pack is mounted.
     */
    fun packVersion(): String = pack?.manifest?.version ?: "embedded"

    /** Перемонтировать пакет и загрузить его спрайты. */
    fun remountPack() {
        val ctx = getApplication<Application>()
        try {
            // If mounting throws, pack keeps its previous value, and the lines below use that
            // value.
            pack = PackStore.mount(ctx)
        } catch (e: Throwable) {
            packError = e.message
            note("Пакет: ${e.message}")
        }
        // Runs even after a failed mount, reloading graphics from whatever pack remains.
        gfx = pack?.let { Gfx.load(it.root) }
        pack?.let {
            note("Пакет ${it.manifest.packId} ${it.manifest.version}")
        }
    }

    /** Спрайт по id боевого юнита (player / enemy). */
    fun spriteFor(combatantId: String): ImageBitmap? {
        val g = gfx ?: return null
        // Outside combat the plain player sprite is shown.
        val c = combat ?: return g.actor("player")
        val who = c.combatants[combatantId] ?: return null
        return when (who.team) {
            Team.PLAYER -> {
                // Shotgun sprite if the inventory holds at least one shotgun item, or if the
                // combatant's weapon id contains "shotgun".
                val shot = inventory.count("wpn_pipe_shotgun") > 0 ||
                    who.weapon.id.contains("shotgun")
                g.actor(if (shot) "player_shotgun" else "player")
            }
            else -> {
                // Enemy sprite is chosen by substring. Example: startCombat names the goat
                // "Трёхголовая коза", whose lowercase form contains "коз", giving "goat". Its id
                // is always "enemy", so the name decides, and anything else gets "cultist".
                val name = who.name.lowercase()
                val id = who.id
                g.actor(
                    when {
                        "коз" in name || id.contains("goat") -> "goat"
                        else -> "cultist"
                    },
                )
            }
        }
    }

    fun note(line: String) {
        journalLog += line
        // Drops the oldest entry once the list passes 80, so the 81st note removes the first.
        if (journalLog.size > 80) journalLog.removeAt(0)
        bump()
    }

    /**
     * Composables read tick, so incrementing it forces recomposition after changes to plain
     * objects such as the inventory or CombatSystem fields.
     */
    fun bump() { tick++ }

    // ---- Путешествие ----
    fun resetWorld(logStart: Boolean = false) {
        val (w, f) = JunklandDemo.world()
        travel = w; flags = f
        // Inventory restarts at 3 pipe, 12 scrap and 8 ammo_scrap. The sheet and caravan are not
        // reset.
        inventory.stacks.clear()
        inventory.add("pipe", 3)
        inventory.add("scrap", 12)
        inventory.add("ammo_scrap", 8)
        // Any running combat or open encounter is dropped.
        combat = null; encounter = null; screen = HostScreen.HUB
        selectedTargetId = null
        if (logStart) {
            // The journal is cleared only when logStart is true. Other resets append to it.
            journalLog.clear()
            note("Караван «Грязный Прицеп» на старте. Вода ${travel.supplies.water}, топливо ${travel.supplies.fuel}.")
        } else {
            note("Новая вылазка. Припасы восстановлены.")
        }
        bump()
    }

    fun restock() {
        // Water and fuel are set to 5, not increased, while the items are added on top of what is
        // held.
        travel.supplies.water = 5; travel.supplies.fuel = 5
        inventory.add("pipe", 2); inventory.add("scrap", 6)
        note("Пополнили бак и ящик с ломом. Это тестовый хост — так можно.")
    }

    fun travelTo(nodeId: String) {
        // A failed trip only logs the reason. Location and supplies are read after a successful
        // one.
        when (val r = travel.travel(nodeId)) {
            is TravelResult.Fail -> note("Не вышли: ${r.reason}")
            is TravelResult.Ok -> {
                note("Доехали до ${travel.world.node(travel.at).label}. Фаза ${travel.calendar.phase}, вода ${travel.supplies.water}.")
                // Only the goat merchant table opens an encounter screen. Any other table just
                // logs the arrival.
                if (r.encounterTable == JunklandEncounters.goatMerchant.id) {
                    encounter = JunklandEncounters.goatMerchant
                    screen = HostScreen.ENCOUNTER
                    note(JunklandEncounters.goatMerchant.text)
                }
            }
        }
        bump()
    }

    // ---- Энкаунтер ----
    fun chooseEncounter(optionId: String) {
        val enc = encounter ?: return
        // RNG is seeded from the clock on each call, so the same choice can resolve differently.
        val out = EncounterResolver.resolve(
            enc, optionId,
            sheet,
            SeededRng(System.currentTimeMillis()),
            flags,
        )
        // The grade name is appended in parentheses when present, e.g. "text (NAME)".
        note(out.text + (out.grade?.let { " (${it.name})" } ?: ""))
        encounter = null
        // Rewards are tied to option ids: a successful talk gives 1 magnetron, and a successful
        // steal gives 6 ammo_scrap.
        if (out.success && optionId == "talk") inventory.add("magnetron", 1)
        if (out.success && optionId == "steal") inventory.add("ammo_scrap", 6)
        val combatEncounter = out.combatEncounter
        if (combatEncounter != null) {
            // Enemy kind comes from a substring test on the combat encounter id: "goat" if it
            // contains it, otherwise "cultist".
            startCombat(if ("goat" in combatEncounter) "goat" else "cultist")
        } else {
            screen = HostScreen.HUB
        }
        bump()
    }

    fun dismissEncounter() { encounter = null; screen = HostScreen.HUB; bump() }

    // ---- Верстак ----
    fun craft(recipeId: String) {
        // A new CraftSystem is built on each call from pack recipes and items, or from the demo
        // catalog.
        val crafting = CraftSystem(pack?.recipes ?: JunklandDemo.recipes(), pack?.items ?: JunklandDemo.catalog())
        val r = crafting.craft(recipeId, inventory, sheet,
            SeededRng(System.currentTimeMillis()), pack?.smart ?: SmartRules())
        when (r) {
            is CraftResult.Ok -> note("Верстак: собран ${r.recipe.name} (бросок ${r.roll}).")
            is CraftResult.Fail -> note("Верстак: ${r.reason}")
        }
        bump()
    }

    // ---- Бой ----
    fun startCombat(kind: String = "cultist") {
        val rules = pack?.smart ?: SmartRules()
        val combatRules = pack?.combat ?: CombatRules()
        val rng = SeededRng(System.currentTimeMillis())
        // Arena size comes from the pack's combat rules or the defaults.
        val map = HexMap.arena(combatRules.arenaDefault)
        val playerSheet = sheet

        val weapon = playerWeapon()
        val enemyWeapon = pack?.weapons?.get("wpn_frying_pan") ?: Weapons.fryingPan
        // Both kinds get the cultist sheet here. kind only changes the name below.
        val enemySheet = when (kind) {
            "goat" -> SmartSheet.presetCultist()
            else -> SmartSheet.presetCultist()
        }
        val enemyName = when (kind) {
            "goat" -> "Трёхголовая коза"
            else -> "Сектант-микроволновка"
        }

        // Start hexes are fixed at (1,4) and (6,3). HP and AP start at the maximum that the sheet
        // yields under the current rules.
        val player = Combatant(
            id = "player", name = "Шакал", team = Team.PLAYER,
            sheet = playerSheet, hex = map.hexAt(1, 4),
            maxHp = playerSheet.maxHp(rules), hp = playerSheet.maxHp(rules),
            maxAp = playerSheet.maxAp(rules), ap = playerSheet.maxAp(rules),
            weapon = weapon,
        )
        val enemy = Combatant(
            id = "enemy", name = enemyName, team = Team.ENEMY,
            sheet = enemySheet, hex = map.hexAt(6, 3),
            maxHp = enemySheet.maxHp(rules), hp = enemySheet.maxHp(rules),
            maxAp = enemySheet.maxAp(rules), ap = enemySheet.maxAp(rules),
            weapon = enemyWeapon,
        )
        // The travel calendar phase is passed in, so combat depends on resetWorld having set
        // travel.
        val sys = CombatSystem(map, combatRules, rules, rng, timePhase = travel.calendar.phase)
        sys.add(player); sys.add(enemy)
        // Both combatants are added before start.
        sys.start()
        combat = sys
        // The enemy is preselected, so fire works without a tap first.
        selectedTargetId = enemy.id
        attackMode = AttackMode.SNAP
        bodyPart = BodyPart.NONE
        screen = HostScreen.COMBAT
        note("Бой: ${player.name} vs ${enemy.name}. Оружие: ${weaponLabel(weapon)}.")
        bump()
    }

    fun playerWeapon(): WeaponProto {
        // Any shotgun in the inventory takes priority. A pack weapon with the same id overrides
        // the embedded one.
        if (inventory.count("wpn_pipe_shotgun") > 0) return pack?.weapons?.get("wpn_pipe_shotgun") ?: Weapons.pipeShotgun
        return pack?.weapons?.get("wpn_frying_pan") ?: Weapons.fryingPan
    }

    fun weaponLabel(w: WeaponProto): String = label(w.nameKey, w.nameKey)

    fun setSnap() { attackMode = AttackMode.SNAP; bodyPart = BodyPart.NONE; bump() }
    /**
     * Aimed mode stores the body part. setSnap resets it to NONE.
     */
    fun setAimed(part: BodyPart) { attackMode = AttackMode.AIMED; bodyPart = part; bump() }

    fun toggleAuto() {
        val c = combat ?: return
        c.auto = !c.auto
        note(if (c.auto) "Автобой включён." else "Автобой выключен.")
        bump()
    }

    fun toggleSpeed() {
        val c = combat ?: return
        c.speed = if (c.speed == CombatSpeed.X1) CombatSpeed.X2 else CombatSpeed.X1
        note("Скорость ${c.speed.name}.")
        bump()
    }

    fun preview(): AttackPreview? {
        val c = combat ?: return null
        val shooter = c.current() ?: return null
        val targetId = selectedTargetId ?: return null
        val target = c.combatants[targetId] ?: return null
        // No preview on an enemy turn or against a dead target.
        if (shooter.team != Team.PLAYER || target.dead) return null
        return c.preview(shooter, target, attackMode, bodyPart)
    }

    fun reachable(): Set<Hex> {
        val c = combat ?: return emptySet()
        val actor = c.current() ?: return emptySet()
        if (actor.team != Team.PLAYER || actor.dead || c.finished != CombatEnd.NONE) return emptySet()
        // Сколько шагов хватает по текущим AP.
        val steps = actor.ap / c.rules.stepAp
        if (steps <= 0) return emptySet()
        return c.map.allHexes().filter { hex ->
            if (hex == actor.hex || !c.map.canStand(hex)) return@filter false
            // The path includes the start hex, so size minus one is the step count. Blocked or
            // unreachable hexes are dropped, and a path is searched once per hex.
            val path = Pathfinder.findPath(c.map, actor.hex, hex, actor.id) ?: return@filter false
            path.size - 1 in 1..steps
        }.toSet()
    }

    fun onHexTap(hex: Hex) {
        val c = combat ?: return
        // Taps are ignored after the fight ends, during auto mode or on an enemy turn.
        if (c.finished != CombatEnd.NONE) return
        val actor = c.current() ?: return
        if (actor.team != Team.PLAYER || c.auto) return
        val occupantId = c.map.occupant(hex)
        if (occupantId != null) {
            val o = c.combatants[occupantId] ?: return
            if (o.team == Team.PLAYER) return
            // Tapping the already selected enemy fires. A first tap on another enemy only selects
            // it.
            if (selectedTargetId == occupantId) {
                fire()
            } else {
                selectedTargetId = occupantId
                bump()
            }
            return
        }
        // An empty hex reselects the first living enemy, then tries a move. An exception from move
        // counts as failure.
        selectedTargetId = c.combatants.values.firstOrNull { it.team == Team.ENEMY && !it.dead }?.id
        val ok = runCatching { c.move(actor.id, hex) }.getOrDefault(false)
        if (!ok) note("Нельзя шагнуть на ${hex.q},${hex.r}.")
        bump()
    }

    fun fire() {
        val c = combat ?: return
        val actor = c.current() ?: return
        val target = selectedTargetId ?: return
        if (actor.team != Team.PLAYER) return
        // A thrown error is logged with its message, or a generic line when there is none.
        runCatching { c.attack(actor.id, target, attackMode, bodyPart) }
            .onSuccess { note(it.log) }
            .onFailure { note(it.message ?: "выстрел не прошёл") }
        bump()
    }

    fun reload() {
        val c = combat ?: return
        val actor = c.current() ?: return
        if (actor.team != Team.PLAYER) return
        // Both a false result and an exception are logged as a failed reload.
        val ok = runCatching { c.reload(actor.id) }.getOrDefault(false)
        if (!ok) note("Перезарядка не вышла.")
        bump()
    }

    fun endTurn() {
        val c = combat ?: return
        // Ends the turn only while the current actor is on the player team.
        if (c.current()?.team != Team.PLAYER) return
        c.endTurn()
        bump()
    }

    /** Ход автобоя/ИИ. */
    fun autoAct() {
        // Acts only in auto mode or on an enemy turn, so calling it on a manual player turn does
        // nothing.
        val c = combat ?: return
        if (c.finished != CombatEnd.NONE) return
        val actor = c.current() ?: return
        if (c.auto || actor.team == Team.ENEMY) {
            AutoBattler.act(c, actor)
            bump()
        }
    }

    fun leaveCombat() {
        // The combat is discarded with no outcome applied to inventory or world.
        combat = null
        screen = HostScreen.HUB
        note("Вернулись к каравану.")
        bump()
    }

    /** Проверка обновлений пакета в фоне; при обновлении пакет перемонтируется. */
    fun checkUpdates() {
        // Returns early while a check is already running.
        if (updating) return
        updating = true
        updateStatus = "Спрашиваем https://packs.example…"
        bump()
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            // The update runs on the IO dispatcher. Any exception becomes a report holding the
            // error message or the exception class name.
            val report = withContext(Dispatchers.IO) {
                runCatching { UpdateClient.checkAndApply(ctx, packVersion()) }
                    .getOrElse {
                        UpdateReport("Сеть: ${it.message ?: it.javaClass.simpleName}")
                    }
            }
            // Back on the viewModelScope dispatcher, the pack is remounted before the status is
            // updated, and then updating is cleared.
            if (report.packUpdated) remountPack()
            updateStatus = report.message
            note(report.message)
            updating = false
            bump()
        }
    }
}
