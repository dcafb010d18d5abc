package app.keel.runtime.combat

/** Целевая часть тела. */
enum class BodyPart { NONE, TORSO, HEAD, EYES, GROIN, KNEE, ARM, LEG }
