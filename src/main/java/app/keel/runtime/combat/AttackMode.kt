package app.keel.runtime.combat

/** Режим атаки в бою. */
enum class AttackMode { SNAP, AIMED }
