/*
 * Tests combat rules on an arena map: turn order, the hit-chance preview with its modifiers and
 * refusals, attacks against armour, death, movement, reloading, ending a turn and auto-play. It
 * also tests HexMap coordinates, line of sight, cover and pathfinding. The fight helper builds the
 * same two-combatant duel with a seeded RNG, so the expected numbers hold only for those seeds.
 */
package app.keel.runtime.combat

import app.keel.runtime.hex.Hex
import app.keel.runtime.hex.HexMap
import app.keel.runtime.hex.Pathfinder
import app.keel.runtime.hex.hexToScreen
import app.keel.runtime.hex.screenToHex
import app.keel.runtime.rng.SeededRng
import app.keel.runtime.scenario.Weapons
import app.keel.runtime.smart.SmartSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CombatSystemTest {
    /**
     * JUnit makes a new instance per test, so walls, cover and tokens placed on this map do not
     * carry over to other tests.
     */
    private val map = HexMap.arena(8)

    /** Player with the pipe shotgun at (1,4), enemy with the pan at (enemyCol,4); the player acts first. */
    private fun fight(seed: Long, enemyCol: Int = 4, weapon: WeaponProto = Weapons.pipeShotgun): CombatSystem {
        val c = CombatSystem(map, rng = SeededRng(seed))
        c.add(Combatant("p", "Шакал", Team.PLAYER, SmartSheet.presetScavenger(), map.hexAt(1, 4), 40, 40, 8, 8, weapon))
        c.add(Combatant("e", "Сектант", Team.ENEMY, SmartSheet.presetCultist(), map.hexAt(enemyCol, 4), 43, 43, 7, 7, Weapons.fryingPan))
        c.start()
        // If the enemy wins initiative, its turn is skipped so the player always acts first.
        if (c.current()!!.id == "e") c.endTurn()
        return c
    }
    private fun CombatSystem.p() = combatants.getValue("p")
    private fun CombatSystem.e() = combatants.getValue("e")

    @Test fun initiativeOrdersTurns() {
        val c = CombatSystem(map, rng = SeededRng(9))
        c.add(Combatant("p", "Шакал", Team.PLAYER, SmartSheet.presetScavenger(), map.hexAt(1, 4), 40, 40, 8, 8, Weapons.pipeShotgun))
        c.add(Combatant("e", "Сектант", Team.ENEMY, SmartSheet.presetCultist(), map.hexAt(4, 4), 43, 43, 7, 7, Weapons.fryingPan))
        c.start()
        // start() rolls initiative, and the highest roll takes the first turn.
        val first = c.combatants.values.maxBy { it.initiative }
        assertEquals(first.id, c.current()!!.id)
        // start() also loads the magazine, which holds 2 for the pipe shotgun.
        assertEquals(2, c.p().mag)
    }

    @Test fun nightLowersTheHitChance() {
        val c = fight(1)
        // The lambda sets the phase and reads the preview chance: 84 by day, 10 lower at dusk, 20
        // lower at night, and 15 lower again when unlit.
        val chance = { phase: String -> c.timePhase = phase; c.preview(c.p(), c.e(), AttackMode.SNAP, BodyPart.NONE).chance }
        assertEquals(84, chance("day"))
        assertEquals(74, chance("dusk"))
        assertEquals(64, chance("night"))
        c.lit = false
        assertEquals(49, chance("night"))
    }

    @Test fun previewModifiersAndRefusals() {
        // The enemy stands at column 7, six hexes from the player on the same row, which is beyond
        // the far weapon's range of 4; this yields a 60 penalty and a 24 chance.
        val c = fight(1, enemyCol = 7)
        val far = WeaponProto("w", "firearms", acc = 14, dmgMin = 1, dmgMax = 1, rangeHex = 4)
        c.p().weapon = far
        val snap = c.preview(c.p(), c.e(), AttackMode.SNAP, BodyPart.NONE)
        assertEquals(60, snap.rangePen)
        assertEquals(24, snap.chance)
        c.p().weapon = Weapons.pipeShotgun
        // An aimed shot at the eyes costs 8 AP and drops the chance to 34.
        val eyes = c.preview(c.p(), c.e(), AttackMode.AIMED, BodyPart.EYES)
        assertEquals(8, eyes.apCost)
        assertEquals(34, eyes.chance)
        map.setEdgeCover(c.e().hex, 3, 2)
        assertEquals(50, c.preview(c.p(), c.e(), AttackMode.SNAP, BodyPart.NONE).coverPen)
        // Each later case keeps the blocks set before it, so the reasons show the check order: AP
        // before ammo, and ammo before line of sight.
        assertEquals("SNAP только NONE", c.preview(c.p(), c.e(), AttackMode.SNAP, BodyPart.EYES).reason)
        assertEquals("AIMED нужна часть тела", c.preview(c.p(), c.e(), AttackMode.AIMED, BodyPart.NONE).reason)
        map.setLos(map.hexAt(4, 4), false)
        assertEquals("нет LOS", c.preview(c.p(), c.e(), AttackMode.SNAP, BodyPart.NONE).reason)
        c.p().mag = 0
        assertEquals("нет патронов", c.preview(c.p(), c.e(), AttackMode.SNAP, BodyPart.NONE).reason)
        c.p().ap = 3
        assertEquals("мало ОД", c.preview(c.p(), c.e(), AttackMode.SNAP, BodyPart.NONE).reason)
    }

    @Test fun attackSpendsApAndAmmoAndArmourCutsDamage() {
        // acc 100 and a fixed 10 damage leave only the seed to decide hit and crit.
        val sure = WeaponProto("w", "firearms", acc = 100, dmgMin = 10, dmgMax = 10, snapAp = 2, magSize = 2)
        // Seed 3's attack roll is 30: a hit, not a crit.
        val c = fight(3, weapon = sure)
        c.e().dr = mapOf(DmgType.kinetic to 50); c.e().dt = mapOf(DmgType.kinetic to 2)
        val r = c.attack("p", "e")
        assertTrue(r.hit && !r.crit)
        // The 10 damage is halved by the 50% resistance to 5, then the threshold of 2 takes it to
        // 3; the enemy goes from 43 to 40 hp, the player from 8 to 6 AP, and the magazine from 2
        // to 1.
        assertEquals(3, r.damage)
        assertEquals(40, c.e().hp)
        assertEquals(6, c.p().ap)
        assertEquals(1, c.p().mag)
        // Seed 8's roll is 6: a crit doubles the raw damage.
        assertEquals(20, CombatSystemTest().fight(8, weapon = sure).attack("p", "e").damage)
    }

    @Test fun deathEndsTheFight() {
        // 50 damage exceeds the enemy's 43 hp, so one hit kills.
        val c = fight(3, weapon = WeaponProto("w", "firearms", acc = 100, dmgMin = 50, dmgMax = 50))
        c.attack("p", "e")
        assertTrue(c.e().dead)
        // The dead combatant's token is removed from the map, and the fight ends with a win.
        assertNull(map.occupant(c.e().hex))
        assertEquals(CombatEnd.PLAYER_WIN, c.finished)
        assertEquals("Победа.", c.log.last())
    }

    @Test fun moveReloadAndEndTurn() {
        val c = fight(1)
        // Moving onto an occupied hex is refused.
        assertFalse(c.move("p", c.e().hex))
        // Two hexes from (1,4) to (3,4) cost 2 AP, taking the player from 8 to 6.
        assertTrue(c.move("p", map.hexAt(3, 4)))
        assertEquals(6, c.p().ap)
        // Reload is refused while the magazine is full; from 0 it refills to 2 and costs 2 AP.
        assertFalse(c.reload("p"))
        c.p().mag = 0
        assertTrue(c.reload("p"))
        assertEquals(2, c.p().mag)
        assertEquals(4, c.p().ap)
        // (7,0) is out of reach with the 4 AP left.
        assertFalse(c.move("p", map.hexAt(7, 0)))
        c.e().ap = 0
        // Ending the turn drops the player's leftover AP to 0, passes the turn to the enemy and
        // refills its AP to 7.
        c.endTurn()
        assertEquals(0, c.p().ap)
        assertEquals("e", c.current()!!.id)
        assertEquals(7, c.e().ap)
    }

    @Test fun tickAutoPlaysToTheEnd() {
        val c = fight(4)
        // tickAuto(200) must reach an outcome other than NONE and leave combat.
        assertNotEquals(CombatEnd.NONE, c.tickAuto(200))
        assertFalse(c.inCombat)
    }

    @Test fun coordinates() {
        // On a 5 by 4 map with shifted origin, indexOf follows allHexes order, and columns or rows
        // outside 0..4 and 0..3 give null.
        val m = HexMap(5, 4, originCol = 2, originRow = 3)
        m.allHexes().forEachIndexed { i, h -> assertEquals(i, m.indexOf(h)) }
        assertNull(m.toColRow(m.hexAt(5, 0)))
        assertNull(m.toColRow(m.hexAt(0, -1)))
        // Odd-r: odd rows sit half a hex right, so (0,1) touches (0,0) and (1,0), and (0,2) not (1,1).
        val at = map::hexAt
        assertEquals(listOf(1, 1, 2), listOf(at(0, 0).distanceTo(at(0, 1)), at(1, 0).distanceTo(at(0, 1)), at(1, 1).distanceTo(at(0, 2))))
        // Every arena hex survives a round trip through pixel coordinates.
        for (h in map.allHexes()) { val (x, y) = hexToScreen(h); assertEquals(h, screenToHex(x, y)) }
    }

    @Test fun losCoverAndPaths() {
        val a = map.hexAt(1, 1); val b = map.hexAt(5, 1)
        assertTrue(map.hasLos(a, b))
        // Blocking (3,1), between a and b on row 1, cuts the line of sight.
        map.setLos(map.hexAt(3, 1), false)
        assertFalse(map.hasLos(a, b))
        map.setEdgeCover(b, 3, 1)
        // Cover on b gives level 1, and after cover is also set on a the level becomes 3.
        assertEquals(1, map.coverLevel(a, b))
        map.setEdgeCover(a, 0, 3)
        assertEquals(3, map.coverLevel(a, b))

        // The wall down column 3 leaves row 7 as the only gap.
        for (r in 0..6) map.setWalkable(map.hexAt(3, r), false)
        val path = Pathfinder.findPath(map, a, b)!!
        assertEquals(a, path.first()); assertEquals(b, path.last())
        assertTrue(path.none { !map.isWalkable(it) })
        assertTrue(path.zipWithNext().all { (x, y) -> x.distanceTo(y) == 1 })
        // steps returns the next two hexes after the start, without the start itself.
        assertEquals(listOf(path[1], path[2]), Pathfinder.steps(map, a, b, 2))
        // A token in the only gap is walked around by others, and through by itself.
        map.place("x", map.hexAt(3, 7))
        assertNull(Pathfinder.findPath(map, a, b))
        assertTrue(map.hexAt(3, 7) in Pathfinder.findPath(map, a, b, "x")!!)
        // A path to an occupied hex or to a wall hex is null.
        assertNull(Pathfinder.findPath(map, a, map.hexAt(3, 7)))
        assertNull(Pathfinder.findPath(map, a, map.hexAt(3, 1)))
        // When start equals goal, the path is just that hex.
        assertEquals(listOf(Hex(0, 0)), Pathfinder.findPath(map, Hex(0, 0), Hex(0, 0)))
    }
}
