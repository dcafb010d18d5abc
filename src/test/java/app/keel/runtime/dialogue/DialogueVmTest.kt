/*
 * Tests the dialogue VM on a single-node goat dialogue: which replies show under conditions and
 * once-replies, effects on flags, skill-gated branches, closing, and the condition parser. The
 * FlagStore is shared between the VM and the test, so effects can be read back directly.
 */
package app.keel.runtime.dialogue

import app.keel.runtime.rng.SeededRng
import app.keel.runtime.smart.SmartSheet
import app.keel.runtime.world.FlagStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DialogueVmTest {
    private val dialogue = Dialogue("goat", listOf(
        DialogueNode("start", "Чего надо?", listOf(
            Reply("ask", "Спросить", once = true, next = "start"),
            Reply("secret", "Про тайник", cond = listOf("flag:met == true"), next = "start"),
            Reply("smart", "Умно", cond = listOf("skill:speech >= 31")),
            Reply("persuade", "Убедить", skill = SkillGate("speech", 50), nextOk = "ok", nextFail = "fail"),
            Reply("quest", "Задание", effects = listOf("flag.set:met", "quest.start:goat"), next = "start"),
            Reply("done", "Сдать", effects = listOf("quest.complete:goat", "flag.set:met=0")),
            Reply("bye", "Пока", goodbye = true),
            Reply("end", "Конец", next = "end"),
        )),
        DialogueNode("ok", "Ладно."),
        DialogueNode("fail", "Нет."),
    ))
    private val flags = FlagStore()
    /**
     * Each VM starts at the first node with the scavenger preset, whose speech is 30.
     */
    private fun vm(seed: Long = 1) = DialogueVm(dialogue, flags, SmartSheet.presetScavenger(), SeededRng(seed))
    private fun DialogueVm.ids() = visible().map { it.reply.id }

    @Test fun conditionsOnceRepliesAndEffects() {
        val vm = vm()
        // "secret" is hidden until the met flag is set, and "smart" is hidden because speech 30 is
        // below 31.
        assertEquals(listOf("ask", "persuade", "quest", "done", "bye", "end"), vm.ids())
        // pick returns the text of the node it moves to; "ask" leads back to start and then
        // disappears because it is once-only.
        assertEquals("Чего надо?", vm.pick("ask"))
        assertFalse("ask" in vm.ids())
        // "quest" sets met and stores ACTIVE under "quest:goat", "done" stores DONE, and "met=0"
        // makes bool("met") false.
        vm.pick("quest")
        assertEquals("ACTIVE", flags.get("quest:goat"))
        assertTrue("secret" in vm.ids())
        vm.pick("done")
        assertEquals("DONE", flags.get("quest:goat"))
        assertFalse(flags.bool("met"))
    }

    @Test fun skillGateBranches() {
        // Speech 30 against dc 50: seed 29 rolls a crit 1, seed 2 rolls 11 under the skill, seed 1 rolls 66.
        assertEquals("Ладно.", vm(29).pick("persuade"))
        assertEquals("Нет.", vm(2).pick("persuade"))
        val failed = vm(1)
        assertEquals("Нет.", failed.pick("persuade"))
        // The failed check writes a single log line with the dc and the roll.
        assertEquals("проверка speech dc=50: бросок 66 FAIL", failed.log.single())
    }

    @Test fun goodbyeAndEndClose() {
        val bye = vm()
        bye.pick("bye")
        assertTrue(bye.closed)
        val end = vm()
        // "end" points to a node that does not exist: pick still returns the start text, the VM
        // closes, and nodeId stays "start".
        assertEquals("Чего надо?", end.pick("end"))
        assertTrue(end.closed)
        assertEquals("start", end.nodeId)
    }

    @Test fun condParser() {
        val p = CondParser(flags.apply { set("met", true) }, SmartSheet.presetScavenger())
        assertTrue(p.eval(" true "))
        assertTrue(p.eval("flag:met == true"))
        assertFalse(p.eval("flag:met != true"))
        assertTrue(p.eval("flag:other == false"))
        assertTrue(p.eval("skill:speech == 30") && p.eval("skill:speech < 31") && p.eval("skill:speech > 29"))
        assertFalse(p.eval("skill:speech >= 31"))
        // The parser returns false for an expression joined with &&, even though both halves are
        // true.
        assertFalse(p.eval("flag:met == true && true"))
    }
}
