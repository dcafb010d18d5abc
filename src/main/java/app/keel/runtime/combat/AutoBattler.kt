/*
 * Plays one automatic NPC turn through CombatSystem. It targets the living enemy with the lowest
 * HP and reloads an empty magazine. It then either fires snap shots or moves next to the target
 * and fires once. Every later action first re-checks that the turn is still the actor's, because
 * attacks and moves can end it or finish the combat.
 */
package app.keel.runtime.combat

import app.keel.runtime.hex.Pathfinder

/**
 * Один ход автоматического NPC (простое дерево приоритетов):
 *   цель = живой враг с наименьшим HP; магазин пуст → перезарядка;
 *   шанс попадания достаточный → стрелять (при хорошем шансе — ещё раз);
 *   иначе — подойти к цели и стрелять, если можно. В конце — конец хода.
 */
object AutoBattler {

    fun act(combat: CombatSystem, actor: Combatant) {
        if (actor.dead || combat.finished != CombatEnd.NONE) return
        // Does nothing unless it is this actor's turn.
        if (combat.current()?.id != actor.id) return

        val enemies = combat.combatants.values.filter { it.team != actor.team && !it.dead }
        if (enemies.isEmpty()) {
            combat.endTurn(); return
        }
        val target = enemies.minBy { it.hp }

        // A magSize of 0 means no magazine. A failed reload ends the turn.
        if (actor.weapon.magSize > 0 && actor.mag <= 0) {
            if (!combat.reload(actor.id)) { combat.endTurn(); return }
        }

        val canHit = combat.preview(actor, target, AttackMode.SNAP, BodyPart.NONE)

        // The first shot needs a 40% chance, and a follow-up needs 50%.
        if (canHit.valid && canHit.chance >= 40) {
            combat.attack(actor.id, target.id, AttackMode.SNAP, BodyPart.NONE)
            if (combat.current()?.id == actor.id && combat.finished == CombatEnd.NONE && !target.dead) {
                val again = combat.preview(actor, target, AttackMode.SNAP, BodyPart.NONE)
                if (again.valid && again.chance >= 50) {
                    combat.attack(actor.id, target.id, AttackMode.SNAP, BodyPart.NONE)
                }
            }
        } else {
            // Integer division, so 7 AP at stepAp 2 gives 3 steps.
            val stepsLeft = actor.ap / combat.rules.stepAp
            // Picks the standable hex next to the target that is closest to the actor.
            val approach = target.hex.neighbors().filter { combat.map.canStand(it) }
                .minByOrNull { it.distanceTo(actor.hex) }
            if (approach != null && stepsLeft > 0) {
                val path = Pathfinder.steps(combat.map, actor.hex, approach, stepsLeft, actor.id)
                if (path.isNotEmpty()) combat.move(actor.id, path.last())
            }
            if (combat.current()?.id == actor.id && !target.dead) {
                val after = combat.preview(actor, target, AttackMode.SNAP, BodyPart.NONE)
                if (after.valid) combat.attack(actor.id, target.id, AttackMode.SNAP, BodyPart.NONE)
            }
        }
        // Ends the turn only if no earlier action already did.
        if (combat.current()?.id == actor.id) combat.endTurn()
    }
}
