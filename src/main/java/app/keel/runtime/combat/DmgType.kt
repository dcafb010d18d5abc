/*
 * Lists the five damage kinds that key each combatant's dt and dr maps.
 */
package app.keel.runtime.combat

enum class DmgType { kinetic, thermal, toxic, shock, bleed }
