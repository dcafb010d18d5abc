/*
 * Tests world travel, the goat encounter, calendar phases, flags, inventory weight and crafting.
 * Each call to JunklandDemo.world() builds a fresh travel state at the caravan node with 5 water
 * and 5 fuel at minute 480. Because of this, no test sees another test's trips.
 */
package app.keel.runtime.world

import app.keel.runtime.inv.CraftResult
import app.keel.runtime.inv.CraftSystem
import app.keel.runtime.inv.Inventory
import app.keel.runtime.rng.SeededRng
import app.keel.runtime.scenario.JunklandDemo
import app.keel.runtime.smart.SmartSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WorldTest {
    @Test fun travelSpendsSuppliesAndTimeAndRollsTheRoadsTable() {
        val (t, _) = JunklandDemo.world()
        // The road to the shrine costs 1 water and 2 fuel and takes 40 minutes, moving the clock
        // from 480 to 520.
        val r = t.travel("shrine") as TravelResult.Ok
        assertEquals("enc_goat_merchant", r.encounterTable)
        assertEquals("shrine", t.at)
        assertEquals(Supplies(4, 3), t.supplies)
        assertEquals(520, t.calendar.epochMinutes)
    }

    @Test fun refusedTripsChangeNothing() {
        val (t, _) = JunklandDemo.world()
        // Water is checked before fuel: with fuel at 1 the trip fails on fuel, but once water is
        // also 0 it fails on water. Every refusal leaves the place, supplies and clock unchanged.
        assertEquals(TravelResult.Fail("нет дороги"), t.travel("moon"))
        t.supplies.fuel = 1
        assertEquals(TravelResult.Fail("нет топлива"), t.travel("shrine"))
        t.supplies.water = 0
        assertEquals(TravelResult.Fail("нет воды"), t.travel("shrine"))
        assertEquals("caravan", t.at)
        assertEquals(Supplies(0, 1), t.supplies)
        assertEquals(480, t.calendar.epochMinutes)
    }

    @Test fun goatMerchantOutcomes() {
        fun pick(id: String, seed: Long) = EncounterResolver.resolve(
            JunklandEncounters.goatMerchant, id, SmartSheet.presetScavenger(), SeededRng(seed), FlagStore())
        // Sneak 35 against dc 40: seed 2 rolls 11, under the skill but not the dc; seed 29 rolls a crit 1.
        val caught = pick("steal", 2)
        // A caught theft leads to the guard combat encounter.
        assertEquals(false to "enc_goat_guard", caught.success to caught.combatEncounter)
        assertTrue(caught.text.startsWith("Коза кусает вас"))
        val stolen = pick("steal", 29)
        assertEquals(true to null, stolen.success to stolen.combatEncounter)
        assertEquals(null, pick("talk", 1).combatEncounter)
        val attack = pick("attack", 1)
        // Attacking always succeeds, has no check grade, and starts the guard fight.
        assertEquals(Triple(true, null, "enc_goat_guard"), Triple(attack.success, attack.grade, attack.combatEncounter))
    }

    @Test fun calendarPhases() {
        // Hours become minutes; -1 falls at night like 21.
        assertEquals(listOf("night", "dawn", "day", "day", "dusk", "night", "night"),
            listOf(4, 5, 9, 16, 17, 21, -1).map { CalendarState(it * 60).phase })
    }

    @Test fun flags() {
        val f = FlagStore()
        f.set("a", true); f.set("q", "ACTIVE")
        assertTrue(f.bool("a"))
        // A string value such as "ACTIVE" does not count as true.
        assertFalse(f.bool("q"))
        assertFalse(f.bool("none"))
        val snap = f.snapshot()
        f.set("a", false)
        // The snapshot is a copy, so later sets do not change it.
        assertEquals(true, snap["a"])
    }

    @Test fun inventory() {
        var cap = 10.0
        // Capacity is read through the lambda, so changing cap later changes overloaded().
        val inv = Inventory { cap }
        // Adds of the same id merge into a count of 3 pipes.
        inv.add("pipe", 2); inv.add("pipe"); inv.add("junk")
        assertEquals(3, inv.count("pipe"))
        // Taking more than held fails and removes nothing, while taking all 3 removes the pipe
        // stack.
        assertFalse(inv.take("pipe", 4))
        assertTrue(inv.take("pipe", 3))
        assertEquals(listOf("junk"), inv.stacks.map { it.protoId })
        inv.add("pipe", 6)
        // 6 pipes and 1 junk weigh 9.1 in the demo catalog, which passes at capacity 10 and is
        // overloaded at 9.
        assertEquals(9.1, inv.weight(JunklandDemo.catalog()), 1e-9)
        assertFalse(inv.overloaded(JunklandDemo.catalog()))
        cap = 9.0
        assertTrue(inv.overloaded(JunklandDemo.catalog()))
    }

    @Test fun craftConsumesInputsOnlyOnSuccess() {
        val craft = CraftSystem(JunklandDemo.recipes(), JunklandDemo.catalog())
        val inv = Inventory { 80.0 }
        inv.add("pipe", 1)
        val handy = SmartSheet(mutableMapOf(), mutableMapOf("repair" to 95))
        // An unknown recipe and a missing input are refused before any roll, and the missing input
        // is named by its id.
        assertEquals(CraftResult.Fail("нет чертежа"), craft.craft("r_none", inv, handy, SeededRng(2)))
        assertEquals(CraftResult.Fail("не хватает scrap"), craft.craft("r_pipe_shotgun", inv, handy, SeededRng(2)))
        inv.add("scrap", 3)
        // Seed 1 rolls 66, seed 2 rolls 11.
        val clumsy = SmartSheet(mutableMapOf(), mutableMapOf("repair" to 10))
        // A failed roll keeps the inputs, while a success takes the pipe and 3 scrap and leaves
        // only the shotgun.
        assertEquals(CraftResult.Fail("крафт сорвался (бросок 66)"), craft.craft("r_pipe_shotgun", inv, clumsy, SeededRng(1)))
        assertEquals(3, inv.count("scrap"))
        assertTrue(craft.craft("r_pipe_shotgun", inv, handy, SeededRng(2)) is CraftResult.Ok)
        assertEquals(listOf("wpn_pipe_shotgun" to 1), inv.stacks.map { it.protoId to it.qty })
    }
}
