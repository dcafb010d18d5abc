package app.keel.runtime.world

/** World flags and variables, kept in an in-memory map. */
class FlagStore {
    private val flags = mutableMapOf<String, Any>()
    fun get(key: String): Any? = flags[key]
    /**
     * A missing key or a non-Boolean value reads as false.
     */
    fun bool(key: String): Boolean = (flags[key] as? Boolean) ?: false
    fun set(key: String, value: Any) { flags[key] = value }
    /**
     * toMap copies, so later set calls don't change the snapshot.
     */
    fun snapshot(): Map<String, Any> = flags.toMap()
}
