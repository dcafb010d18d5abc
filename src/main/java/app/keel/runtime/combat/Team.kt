/*
 * Gives the two sides a combatant can belong to through its team field.
 */
package app.keel.runtime.combat

enum class Team { PLAYER, ENEMY }
