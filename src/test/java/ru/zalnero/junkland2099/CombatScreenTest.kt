/*
 * Drives a fight started from the hub's "Драка" button through the Compose UI under Robolectric,
 * checking screen text against the view model's combat state. The setup clicks into the fight and,
 * if the enemy holds the initiative, plays its turn with autoAct, so every test begins on the
 * player's turn. byHand walks through aim modes, a one-hex move, a shot, ending the turn and
 * reloading. The other tests set the clock to night before a fight, and let auto mode play a fight
 * to its end before returning to the caravan.
 */
package ru.zalnero.junkland2099

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import app.keel.runtime.combat.CombatEnd
import app.keel.runtime.combat.Team
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The fight from the hub's "Драка", by hand and in auto mode. */
@RunWith(RobolectricTestRunner::class)
class CombatScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up from the activity on each access, so it is the same instance the screen reads.
     */
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    /**
     * Non-null only while a fight is open, so it throws if read before fight() or after
     * leaveCombat.
     */
    private val combat get() = vm.combat!!

    /**
     * Scrolls first so buttons below the visible area can be clicked; onNodeWithText fails unless
     * exactly one node matches.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).onFirst().assertExists()

    /**
     * byHand and theFightTakesTheTimeOfDay call this again after leaving the first fight, so it
     * has to start a fight from the hub whatever state was changed.
     */
    @Before fun fight() {
        click("Драка")
        // The enemy may win the initiative: its turn runs as the screen would run it.
        if (combat.current()!!.team == Team.ENEMY) rule.runOnUiThread { vm.autoAct() }
        rule.waitForIdle()
    }

    @Test fun byHand() {
        // With the shotgun, so the magazine can run dry and be refilled.
        rule.runOnUiThread { vm.leaveCombat(); vm.inventory.add("wpn_pipe_shotgun") }
        fight()
        val player = combat.combatants.getValue("player")
        val enemy = combat.combatants.getValue("enemy")
        // The distance is taken from the combatants' own hexes rather than written as a fixed
        // number.
        shows("Прицел SNAP  шанс 84%  ОД 4  дист ${player.hex.distanceTo(enemy.hex)}")
        click("Глаза")
        shows("Прицел EYES  шанс 34%  ОД 8")
        click("SNAP")
        // Any reachable hex next to the player serves as a one-step move.
        val step = vm.reachable().first { it.distanceTo(player.hex) == 1 }
        rule.runOnUiThread { vm.onHexTap(step) }
        assertEquals(step, player.hex)
        assertEquals(7, player.ap)
        // The enemy is preselected: the first tap on it fires.
        rule.runOnUiThread { vm.onHexTap(enemy.hex) }
        // A SNAP shot costs the 4 AP shown in the aim line, so 7 − 4 = 3.
        assertEquals(3, player.ap)
        shows("магазин 1/2")
        assertTrue(combat.log.last().startsWith("Шакал → Сектант-микроволновка [SNAP] бросок"))
        // 3 AP is below the 4 another SNAP shot needs.
        shows("Нельзя: мало ОД")
        click("Ход")
        assertNotEquals("player", combat.current()?.id)
        // The enemy's turn is played by AutoBattler, then it is the player's again.
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        assertEquals("player", combat.current()?.id)
        click("Огонь")
        shows("Нельзя: нет патронов")
        click("Перезаряд")
        shows("магазин 2/2")
        assertEquals(2, player.ap)
    }

    @Test fun theFightTakesTheTimeOfDay() {
        // 22 * 60 = 1320 minutes puts the calendar at 22:00, which the fight reads as the "night"
        // phase.
        rule.runOnUiThread { vm.leaveCombat(); vm.travel.calendar.epochMinutes = 22 * 60 }
        fight()
        assertEquals("night", combat.timePhase)
        shows("Прицел SNAP  шанс 42%")
    }

    @Test fun autoPlaysTheFightOut() {
        click("Авто")
        shows("Авто ВКЛ")
        click("X1")
        shows("X2")
        assertTrue(vm.journal.contains("Скорость X2."))
        click("X2")
        shows("X1")
        // At most 300 steps of 300 ms of test time, and no advance once the fight has ended.
        repeat(300) { if (combat.finished == CombatEnd.NONE) rule.mainClock.advanceTimeBy(300) }
        val end = combat.finished
        assertNotEquals(CombatEnd.NONE, end)
        // Either outcome passes; the banner only has to match it.
        shows(if (end == CombatEnd.PLAYER_WIN) "ПОБЕДА" else "ПОРАЖЕНИЕ")
        click("В караван")
        shows("Стоим: Караван")
        assertEquals("Вернулись к каравану.", vm.journal.last())
    }
}
