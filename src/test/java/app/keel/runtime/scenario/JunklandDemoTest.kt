/*
 * Tests the scripted demo runs. The story beat log must start with fixed lines and be the same on
 * every run, and its battle part must equal a standalone auto-battle with the default seed. The
 * seeded auto-battle must repeat and finish, and the aimed-shot demo must repeat and contain the
 * player's shot.
 */
package app.keel.runtime.scenario

import app.keel.runtime.world.JunklandEncounters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JunklandDemoTest {
    @Test fun storyBeatTakesTheRoadMeetsTheMerchantCraftsAndFights() {
        val log = JunklandDemo.runStoryBeat()
        assertEquals("Старт: caravan, вода=5, топливо=5", log[1])
        assertEquals("Дорога e_caravan_shrine, встреча=enc_goat_merchant", log[2])
        assertEquals(JunklandEncounters.goatMerchant.text, log[3])
        assertTrue(log[4].startsWith("Выбор «договориться»: "))
        assertEquals(log, JunklandDemo.runStoryBeat())
        // Everything after the marker line is compared with runAutoBattle() called without a seed.
        val battle = log.subList(log.indexOf("--- автобой у капища ---") + 1, log.size)
        assertEquals(JunklandDemo.runAutoBattle(), battle)
    }

    @Test fun autoBattleIsDeterministicPerSeedAndEnds() {
        val log = JunklandDemo.runAutoBattle(5)
        assertEquals(log, JunklandDemo.runAutoBattle(5))
        // The battle must end in either a win or a loss.
        assertTrue("Победа." in log || "Поражение." in log)
    }

    @Test fun aimedShotDemoShootsOnThePlayersTurn() {
        val log = JunklandDemo.aimedShotDemo()
        assertEquals(log, JunklandDemo.aimedShotDemo())
        assertTrue(log.lines().any { it.startsWith("Шакал → Сектант-микроволновка [") })
    }
}
