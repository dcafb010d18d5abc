package app.keel.runtime.combat

/** Итог боя. */
enum class CombatEnd { NONE, PLAYER_WIN, PLAYER_LOSE }
