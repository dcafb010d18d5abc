package ru.zalnero.junkland2099

/** Screens hosted by the GameViewModel screen state. */
enum class HostScreen { HUB, ENCOUNTER, COMBAT }
