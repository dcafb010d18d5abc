/*
 * Runs turn-based hex combat. Combatants are added and placed on the map, and start() rolls
 * initiative and fixes a turn order. The current actor then attacks, moves, reloads or ends its
 * turn. Each action checks that the caller is the current actor, spends AP and appends to log.
 * attack rolls against the chance that preview computes, so both use one formula. advance walks
 * the order, skips the dead and refills AP, and checkEnd sets finished once a side has no one
 * alive.
 */
package app.keel.runtime.combat

import app.keel.runtime.hex.Hex
import app.keel.runtime.hex.HexMap
import app.keel.runtime.hex.Pathfinder
import app.keel.runtime.rng.SeededRng
import app.keel.runtime.smart.SmartRules
import kotlin.math.floor

// CombatSystem: SNAP/AIMED атака, инициатива, ходы, авто и смерть.

class CombatSystem(
    val map: HexMap,
    val rules: CombatRules = CombatRules(),
    val smart: SmartRules = SmartRules(),
    val rng: SeededRng,
    var speed: CombatSpeed = CombatSpeed.X1,
    var auto: Boolean = false,
    var timePhase: String = "day", // ключ для rules.nightHitMod.
    var lit: Boolean = true,
) {
    /**
     * start() sorts this map's values, so its insertion order decides the order of ties.
     */
    val combatants = LinkedHashMap<String, Combatant>()
    val log = mutableListOf<String>()
    var inCombat = false
        private set
    var turnIndex = 0
    /**
     * Set by start(); dead combatants stay in this list and advance skips them.
     */
    private var order: List<String> = emptyList() // id в порядке инициативы.
    var finished = CombatEnd.NONE
        private set

    fun add(c: Combatant) {
        require(c.id !in combatants)
        combatants[c.id] = c
        map.place(c.id, c.hex)
        // A magazine weapon added with an empty magazine starts fully loaded; weapons with magSize
        // 0 never track ammo.
        if (c.weapon.magSize > 0 && c.mag == 0) c.mag = c.weapon.magSize
    }

    /** Старт боя: инициатива (детерминированно по сеиду), порядок ходов. */
    fun start() {
        require(combatants.size >= 2) { "need two sides" }
        combatants.values.forEach {
            // Initiative draws from the seeded rng in map order, so the same seed and add order
            // give the same turn order.
            it.initiative = it.sheet.initiative(smart, rng)
            it.ap = it.maxAp
        }
        // Highest initiative acts first; the sort is stable, so equal initiative keeps insertion
        // order.
        order = combatants.values.sortedByDescending { it.initiative }.map { it.id }
        turnIndex = 0
        inCombat = true
        finished = CombatEnd.NONE
        log += "Бой начат. Инициатива: " +
            order.joinToString { "${combatants.getValue(it).name} ${combatants.getValue(it).initiative}" }
        skipDead()
    }

    fun current(): Combatant? = order.getOrNull(turnIndex)?.let { combatants[it] }

    /** Превью шанса. Не списывает ОД. */
    fun preview(attacker: Combatant, target: Combatant, mode: AttackMode, part: BodyPart, fortuneUpor: Boolean = false): AttackPreview {
        // SNAP with a body part, or AIMED without one, gives an invalid preview with all numbers
        // zero.
        validateMode(mode, part)?.let { return AttackPreview(0, 0, 0, 0, 0, 0, false, it) }
        val dist = attacker.hex.distanceTo(target.hex)
        val w = attacker.weapon
        val apCost = w.snapAp + (if (mode == AttackMode.AIMED) rules.aimedExtraAp[part.name] ?: 0 else 0)
        // The checks run in order (AP, then ammo, then line of sight), and only the first failure
        // is reported.
        if (attacker.ap < apCost) return AttackPreview(apCost, 0, dist, 0, 0, 0, false, "мало ОД")
        if (w.magSize > 0 && attacker.mag <= 0) return AttackPreview(apCost, 0, dist, 0, 0, 0, false, "нет патронов")
        if (!map.hasLos(attacker.hex, target.hex)) return AttackPreview(apCost, 0, dist, 0, 0, 0, false, "нет LOS")

        // range_penalty = max(0, (D-range_hex)*range_step).
        val rangePen = if (dist <= w.rangeHex) 0 else (dist - w.rangeHex) * w.rangeStep
        // Cover is clamped to 0..2 and looked up as a string, so coverPen keys are "0", "1" and
        // "2".
        val cover = map.coverLevel(attacker.hex, target.hex).coerceIn(0, 2)
        val coverPen = rules.coverPen[cover.toString()] ?: 0
        val aimMod = if (mode == AttackMode.AIMED) rules.aimedHitMod[part.name] ?: 0 else 0
        val nightMod = rules.nightHitMod[timePhase] ?: 0
        val light = if (lit) rules.carriedLightBonus else 0
        // Example: skill 50, acc 5, no light, range penalty 12 (8 hexes, rangeHex 5, rangeStep 4),
        // cover 10 and aim −20 give 13 before clamping.
        val base = attacker.sheet.skill(w.skillId) + w.acc + light - rangePen - coverPen + aimMod + nightMod
        // The fortune bonus is added before clamping, so it cannot exceed rules.hitCeil.
        val chance = (base + (if (fortuneUpor) 10 else 0)).coerceIn(rules.hitFloor, rules.hitCeil)
        return AttackPreview(apCost, chance, dist, rangePen, coverPen, aimMod, true, null)
    }

    /** Атака. Возвращает AttackResult. Списывает ОД и патрон, наносит урон. */
    fun attack(attackerId: String, targetId: String, mode: AttackMode = AttackMode.SNAP, part: BodyPart = BodyPart.NONE, fortuneUpor: Boolean = false): AttackResult {
        check(inCombat && finished == CombatEnd.NONE)
        val a = combatants.getValue(attackerId)
        val t = combatants.getValue(targetId)
        require(current()?.id == attackerId) { "не ход ${a.name}" }
        require(!a.dead && !t.dead)
        val pre = preview(a, t, mode, part, fortuneUpor)
        if (!pre.valid) throw IllegalArgumentException(pre.reason ?: "invalid")

        // AP and a round are spent before the roll, so a miss still costs both.
        a.ap -= pre.apCost
        if (a.weapon.magSize > 0) a.mag -= 1

        val roll = rng.d100()
        val hit = roll <= pre.chance
        // A crit is a roll at or below a tenth of the chance, at least 1: chance 65 crits on 1..6
        // and chance 5 crits only on 1.
        val crit = hit && roll <= (pre.chance / 10).coerceAtLeast(1)
        var dealt = 0
        if (hit) {
            val base = rng.int(a.weapon.dmgMin, a.weapon.dmgMax)
            // critMul is a percentage with integer division: base 11 and critMul 150 give 16.
            var dmg = if (crit) base * a.weapon.critMul / 100 else base
            // После брони = floor(raw*(100-DR)/100).
            val dtype = runCatching { DmgType.valueOf(a.weapon.dmgType) }.getOrDefault(DmgType.kinetic)
            val dr = t.dr[dtype] ?: 0
            // Example: 20 raw against DR 25 gives floor(20*75/100)=15; DR above rules.drCap is
            // capped.
            dmg = floor(dmg * (100 - dr.coerceIn(0, rules.drCap)) / 100.0).toInt()
            // Flat DT is subtracted next and the result floored at 0, so 15 against DT 3 deals 12.
            dmg = (dmg - (t.dt[dtype] ?: 0)).coerceAtLeast(0)
            dealt = dmg
            t.hp -= dealt
            // HP stops at 0; the dead target's hex is freed, but it stays in order.
            if (t.hp <= 0) { t.hp = 0; t.dead = true; map.clear(t.hex); log += "${t.name} падает." }
        }

        val partTxt = if (mode == AttackMode.AIMED) part.name else "SNAP"
        val verdict = when {
            !hit -> "промах"
            crit -> "крит $dealt"
            else -> "урон $dealt"
        }
        val line = "${a.name} → ${t.name} [$partTxt] бросок $roll ≤ ${pre.chance}: $verdict"
        log += line
        checkEnd()
        return AttackResult(hit, crit, roll, pre.chance, dealt, part, line)
    }

    /**
     * Движение по пути из Pathfinder. Один шаг = [CombatRules.stepAp] ОД.
     * Нет пути, мало ОД или нельзя встать в dest — `false`.
     */
    fun move(actorId: String, dest: Hex): Boolean {
        val a = combatants.getValue(actorId)
        require(current()?.id == actorId)
        if (a.dead || finished != CombatEnd.NONE) return false
        val path = Pathfinder.findPath(map, a.hex, dest, a.id) ?: return false // нет пути
        val steps = path.drop(1)
        // Choosing one's own hex succeeds and costs nothing.
        if (steps.isEmpty()) return true
        val cost = steps.size * rules.stepAp
        if (a.ap < cost) return false
        if (!map.canStand(dest)) return false
        map.move(a.id, a.hex, dest)
        a.hex = dest
        a.ap -= cost
        log += "${a.name} идёт на ${dest.q},${dest.r} (−$cost ОД)"
        return true
    }

    /** Перезарядка магазина. Стоит rules.reloadAp ОД. */
    fun reload(actorId: String): Boolean {
        val a = combatants.getValue(actorId)
        require(current()?.id == actorId)
        if (a.dead || finished != CombatEnd.NONE || a.weapon.magSize <= 0) return false
        if (a.mag >= a.weapon.magSize || a.ap < rules.reloadAp) return false
        a.ap -= rules.reloadAp
        a.mag = a.weapon.magSize
        log += "${a.name} перезаряжает ${a.weapon.nameKey} (−${rules.reloadAp} ОД)"
        return true
    }

    /** Конец хода → след. участник (раунд = детерминированный круг инициативы). */
    fun endTurn() {
        val a = current() ?: return
        // Leftover AP do not carry over either way, because advance refills to maxAp when that
        // actor's next turn starts.
        if (rules.endTurnClearsAp) a.ap = 0
        log += "${a.name} заканчивает ход."
        advance()
    }

    /** Авто-бой: гоняет текущего бойца, пока бой не окончен, не более maxActions действий. */
    fun tickAuto(maxActions: Int = 64): CombatEnd {
        auto = true
        var safety = 0
        // Each iteration makes one AutoBattler.act call, so at most maxActions calls run.
        while (finished == CombatEnd.NONE && safety++ < maxActions) {
            val c = current() ?: break
            AutoBattler.act(this, c)
        }
        return finished
    }

    fun alive(team: Team): Boolean = combatants.values.any { it.team == team && !it.dead }

    private fun validateMode(mode: AttackMode, part: BodyPart): String? = when (mode) {
        AttackMode.SNAP -> if (part == BodyPart.NONE) null else "SNAP только NONE"
        AttackMode.AIMED -> if (part != BodyPart.NONE) null else "AIMED нужна часть тела"
    }

    private fun advance() {
        if (finished != CombatEnd.NONE) return
        val n = order.size
        // Найти след. живого по кругу (детерминированно).
        repeat(n) {
            // The index wraps around, so with one combatant left alive the turn returns to that
            // same actor.
            turnIndex = (turnIndex + 1) % n
            val c = current() ?: return
            if (!c.dead) { c.ap = c.maxAp; return } // новая фаза ОД на старте хода
        }
        // Reached only when every step found a dead combatant.
        checkEnd()
    }

    private fun skipDead() {
        val c = current() ?: return
        if (c.dead) advance()
    }

    private fun checkEnd() {
        val pAlive = alive(Team.PLAYER)
        val eAlive = alive(Team.ENEMY)
        finished = when {
            pAlive && eAlive -> CombatEnd.NONE
            // When both teams are dead, the code takes the else branch, and that counts as a loss.
            pAlive -> CombatEnd.PLAYER_WIN.also { inCombat = false; log += "Победа." }
            else -> CombatEnd.PLAYER_LOSE.also { inCombat = false; log += "Поражение." }
        }
    }
}
