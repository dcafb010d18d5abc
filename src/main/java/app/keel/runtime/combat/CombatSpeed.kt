package app.keel.runtime.combat

/** Скорость боя. */
enum class CombatSpeed { X1, X2 }
