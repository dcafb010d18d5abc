package ru.zalnero.junkland2099

/**
 * Outcome of an update check: the text for the status line and the journal, and whether the active
 * pack was replaced (the caller then remounts it).
 */
data class UpdateReport(val message: String, val packUpdated: Boolean = false)
