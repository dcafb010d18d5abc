/*
 * Result of a craft attempt: the recipe and roll on success, or a failure reason.
 */
package app.keel.runtime.inv

sealed class CraftResult {
    data class Ok(val recipe: Recipe, val roll: Int): CraftResult()
    data class Fail(val reason: String): CraftResult()
}
