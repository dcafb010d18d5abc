package app.keel.runtime.dialogue

/** A reply the caller may render; [enabled] tells whether it can be chosen. */
data class VisibleReply(val reply: Reply, val enabled: Boolean)
