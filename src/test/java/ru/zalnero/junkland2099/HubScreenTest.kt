/*
 * Launches MainActivity under Robolectric and drives the hub, the travel encounter, the workbench,
 * restocking and a new run by clicking button texts. Each test then checks the on-screen text
 * together with the view model's journal, inventory, current screen and sprites. Every test starts
 * from what a fresh start mounts: the caravan at its start, water 5, fuel 5 and three pipes. Where
 * a roll decides the result, as with talking to or stealing from the goat, the test accepts either
 * branch and only checks that the state matches the branch that happened.
 */
package ru.zalnero.junkland2099

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app from MainActivity, driven through its screens as a user would. */
@RunWith(RobolectricTestRunner::class)
class HubScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches whole texts by default; substring is for lines that carry extra text around the part
     * checked.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).onFirst().assertExists()

    @Test fun startMountsThePackAndShowsTheHub() {
        shows("Караван «Грязный Прицеп»")
        shows("Спутники: Пылесос «Санитайзер-13»")
        shows("Стоим: Караван. Фаза: dawn")
        shows("Вода 5, топливо 5")
        shows("Оружие: Сковорода правосудия")
        shows("Труба × 3")
        shows("Пакет pack-junkland 1.0.0")
        assertEquals(null, vm.packError)
        assertEquals("Караван «Грязный Прицеп» на старте. Вода 5, топливо 5.", vm.journal.first())
        // The goat actor and a world of two entries have to be loaded by the start.
        assertTrue(vm.gfx!!.actor("goat") != null && vm.gfx!!.world.size == 2)
    }

    @Test fun travelSpendsSuppliesAndOpensTheGoatMerchant() {
        click("В путь: Капище микроволновок")
        shows("ВСТРЕЧА")
        shows("Коза жуёт транзистор", substring = true)
        click("Обойти стороной")
        shows("Стоим: Капище микроволновок. Фаза: dawn")
        // The trip costs 1 water and 2 fuel: 5 → 4 and 5 → 3.
        shows("Вода 4, топливо 3")
        shows("Доехали до Капище микроволновок. Фаза dawn, вода 4.")
    }

    @Test fun refusedTripIsAJournalLine() {
        // One fuel is less than the 2 the trip takes, so the trip is refused and the caravan stays
        // put.
        rule.runOnUiThread { vm.travel.supplies.fuel = 1 }
        click("В путь: Капище микроволновок")
        shows("Не вышли: нет топлива")
        shows("Стоим: Караван. Фаза: dawn")
    }

    @Test fun workbenchCraftsTheShotgunThatTheNextFightUses() {
        rule.runOnUiThread { vm.travel.supplies.water = 0 }
        // A high repair skill makes success likely; the loop tries at most 10 times and stops
        // clicking after the first shotgun.
        vm.sheet.skills["repair"] = 95
        repeat(10) { if (vm.inventory.count("wpn_pipe_shotgun") == 0) click("Собрать: Дробовик из водопроводной трубы") }
        assertEquals(1, vm.inventory.count("wpn_pipe_shotgun"))
        // Inputs go only with the successful craft.
        assertEquals(2, vm.inventory.count("pipe"))
        assertEquals(9, vm.inventory.count("scrap"))
        shows("Дробовик из трубы × 1")
        shows("Оружие: Дробовик из трубы")
        click("Драка")
        // The fight picks up the crafted shotgun, whose magazine holds 2.
        shows("магазин 2/2", substring = true)
        assertEquals("Бой: Шакал vs Сектант-микроволновка. Оружие: Дробовик из трубы.", vm.journal.last())
        // Identity comparison: the sprite has to be the very actor object held by gfx.
        assertTrue(vm.spriteFor("player") === vm.gfx!!.actor("player_shotgun"))
    }

    @Test fun workbenchFailureSaysWhy() {
        // Removing all three pipes makes the recipe fail on its missing input.
        rule.runOnUiThread { vm.inventory.take("pipe", 3) }
        click("Собрать: Дробовик из водопроводной трубы")
        shows("Верстак: не хватает pipe")
    }

    @Test fun restockAndNewRun() {
        click("В путь: Капище микроволновок")
        click("Обойти стороной")
        click("Пополнить припасы")
        shows("Вода 5, топливо 5")
        // Restocking raises the pipes from 3 to 5.
        shows("Труба × 5")
        click("Новая вылазка")
        shows("Стоим: Караван. Фаза: dawn")
        // A new run puts them back to the starting 3.
        shows("Труба × 3")
        shows("Новая вылазка. Припасы восстановлены.")
    }

    private fun meetTheGoat() {
        click("В путь: Капище микроволновок")
        shows("ВСТРЕЧА")
    }

    @Test fun attackStartsTheGoatFight() {
        meetTheGoat()
        click("Напасть")
        shows("Трёхголовая коза", substring = true)
        assertEquals(HostScreen.COMBAT, vm.screen)
        assertTrue(vm.spriteFor("enemy") === vm.gfx!!.actor("goat"))
    }

    @Test fun talkGivesAMagnetronOnlyOnSuccess() {
        meetTheGoat()
        click("Договориться (Общение)")
        shows("Стоим: Капище микроволновок. Фаза: dawn")
        val won = vm.journal.any { it.startsWith("Торговец отдаёт магнитрон") }
        // Ties the outcome to the journal: exactly one magnetron on success, none otherwise.
        assertEquals(if (won) 1 else 0, vm.inventory.count("magnetron"))
    }

    @Test fun stealGivesAmmoOrStartsTheGoatFight() {
        meetTheGoat()
        click("Выкрасть товар (Ловкость)")
        if (vm.screen == HostScreen.COMBAT) {
            assertTrue(vm.journal.any { it.startsWith("Коза кусает вас") })
        } else {
            assertEquals(HostScreen.HUB, vm.screen)
            // A successful theft leaves 14 scrap ammo and returns to the hub.
            assertEquals(14, vm.inventory.count("ammo_scrap"))
        }
    }
}
