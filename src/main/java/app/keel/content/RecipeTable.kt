package app.keel.content

import app.keel.runtime.inv.Recipe
import kotlinx.serialization.Serializable

/**
 * Table of [Recipe] definitions.
 */
@Serializable
data class RecipeTable(val recipes: List<Recipe>)
