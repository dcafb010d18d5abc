/*
 * Water and fuel counts held in mutable fields, so they change in place, serializable through
 * kotlinx.serialization.
 */
package app.keel.runtime.world

import kotlinx.serialization.Serializable

@Serializable
data class Supplies(var water: Int, var fuel: Int)
