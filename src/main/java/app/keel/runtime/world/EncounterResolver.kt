package app.keel.runtime.world

import app.keel.runtime.rng.SeededRng
import app.keel.runtime.smart.SkillCheck
import app.keel.runtime.smart.SmartRules
import app.keel.runtime.smart.SmartSheet

/**
 * Outcome resolver: option + sheet + seeded RNG → outcome (+ flag side effects).
 * Does NOT itself start combat: returns `combatEncounter` id of the combat to start.
 */
object EncounterResolver {
    fun resolve(
        encounter: TextEncounter,
        optionId: String,
        sheet: SmartSheet,
        rng: SeededRng,
        flags: FlagStore,
        rules: SmartRules = SmartRules(),
    ): EncounterOutcome {
        // first() throws NoSuchElementException when optionId matches no option; the first match
        // wins if ids repeat.
        val opt = encounter.options.first { it.id == optionId }

        // Automatic option (e.g. [Attack]) — no roll; put setFlag + pass the combat encounter on.
        if (opt.skillId == null) {
            opt.setFlag?.let { flags.set(it, true) }
            // An empty successText falls back to the option's label text.
            return EncounterOutcome(opt.id, opt.successText.ifEmpty { opt.text }, null, opt.combatEncounter, success = true)
        }

        val res = SkillCheck.roll(sheet, opt.skillId, opt.dc, rng, rules)
        val ok = res.success
        // Flags are set only on a passed check.
        if (ok) opt.setFlag?.let { flags.set(it, true) }
        val text = if (ok) opt.successText else opt.failText
        // Combat is passed on after a failed check, or for id "attack" regardless of the roll.
        val combat = if (!ok || opt.id == "attack") opt.combatEncounter else null
        return EncounterOutcome(opt.id, text, res.grade, combat, ok)
    }
}
