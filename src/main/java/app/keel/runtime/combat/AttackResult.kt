package app.keel.runtime.combat

/** Итог выстрела с кинутым кубиком. */
data class AttackResult(
    val hit: Boolean,
    val crit: Boolean,
    val roll: Int,
    val chance: Int,
    val damage: Int,
    val part: BodyPart,
    val log: String
)
