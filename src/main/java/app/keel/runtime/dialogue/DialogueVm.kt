/*
 * Runs a branching conversation as a small state machine: nodeId marks the current node, visible()
 * filters its replies, and pick() applies one by consuming it, optionally rolling a skill check to
 * choose the branch, running effects and moving on. Flags are shared with CondParser, so effects
 * from a pick can change later visibility.
 */
package app.keel.runtime.dialogue

import app.keel.runtime.rng.SeededRng
import app.keel.runtime.smart.SkillCheck
import app.keel.runtime.smart.SmartRules
import app.keel.runtime.smart.SmartSheet
import app.keel.runtime.world.FlagStore

class DialogueVm(
    val dialogue: Dialogue,
    val flags: FlagStore,
    val sheet: SmartSheet,
    val rng: SeededRng,
    val rules: SmartRules = SmartRules(),
) {
    /**
     * Starts at the first node; an empty node list throws at construction.
     */
    var nodeId: String = dialogue.nodes.first().id
        private set
    private val consumed = HashSet<String>()
    val log = mutableListOf<String>()
    var closed: Boolean = false
        private set

    fun node(): DialogueNode = dialogue.nodes.first { it.id == nodeId }

    /** Диалоговые ответы текущей реплики, прошедшие фильтр условий. */
    fun visible(): List<VisibleReply> {
        val p = CondParser(flags, sheet)
        return node().replies
            .filter { !(it.once && it.id in consumed) }
            .filter { it.cond.all(p::eval) }
            .map { VisibleReply(it, true) }
    }

    /** Выбрать ответ (по id). Возвращает текст новой реплики собеседника. */
    fun pick(replyId: String): String {
        // Only currently visible replies are accepted; an unknown, hidden or consumed id throws
        // NoSuchElementException.
        val vis = visible().first { it.reply.id == replyId }
        val r = vis.reply
        if (r.once) consumed += r.id
        var next = r.next

        r.skill?.let {
            val o = SkillCheck.roll(sheet, it.id, it.dc, rng, rules)
            log += "проверка ${it.id} dc=${it.dc}: бросок ${o.roll} ${o.grade}"
            // On success nextOk wins, on failure nextFail, each falling back to next when null.
            next = if (o.success) (r.nextOk ?: r.next) else (r.nextFail ?: r.next)
        }

        r.effects.forEach { applyEffect(it) }

        if (r.goodbye) { closed = true; log += "диалог закрыт" }
        // "end" closes without moving, so the returned text is still the current node's.
        next?.let { if (it == "end") closed = true else nodeId = it }
        return node().text
    }

    private fun applyEffect(raw: String) {
        when {
            raw.startsWith("flag.set:") -> {
                val spec = raw.removePrefix("flag.set:")
                // "flag.set:x" stores true; "x=1" or "x=true" store true, any other value false.
                val (k, v) = if (spec.contains("=")) spec.split("=", limit = 2) else listOf(spec, "true")
                flags.set(k, v == "true" || v == "1")
            }
            raw.startsWith("quest.start:") -> flags.set("quest:" + raw.removePrefix("quest.start:"), "ACTIVE")
            raw.startsWith("quest.complete:") -> flags.set("quest:" + raw.removePrefix("quest.complete:"), "DONE")
        }
    }
}
