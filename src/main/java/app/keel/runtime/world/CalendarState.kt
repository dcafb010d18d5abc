package app.keel.runtime.world

import kotlinx.serialization.Serializable

/** World calendar: 1 day = 24 h (1440 minutes).
 *  The day phase (dawn/day/dusk/night) is derived from the current hour. */
@Serializable
data class CalendarState(var epochMinutes: Int) {
    /**
     * floorMod keeps the hour in 0..23 even for negative epochMinutes: -30 becomes 1410, so hour
     * 23.
     */
    val hour: Int get() = Math.floorMod(epochMinutes, 1440) / 60
    val phase: String get() = when (hour) {
        in 5..8 -> "dawn"; in 9..16 -> "day"; in 17..20 -> "dusk"; else -> "night"
    }
}
