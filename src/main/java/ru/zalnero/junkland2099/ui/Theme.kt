/*
 * Defines the game's color palette, builds a dark Material 3 color scheme from part of it, and
 * exposes JunklandTheme so wrapped composables read that scheme through MaterialTheme.
 */
package ru.zalnero.junkland2099.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Junkland 2099 palette and the dark Material color scheme built from it.
 */

val Sand = Color(0xFFC4A574)
val Rust = Color(0xFFB5522A)
val Acid = Color(0xFFA4C639)
val Dirt = Color(0xFF1A1410)
val Panel = Color(0xFF2A2118)
val Blood = Color(0xFFC23B22)
val Teal = Color(0xFF3FA7A0)

/**
 * Roles not passed here, such as tertiary, keep darkColorScheme's default values.
 */
private val Colors: ColorScheme = darkColorScheme(
    primary = Acid,
    onPrimary = Dirt,
    secondary = Sand,
    onSecondary = Dirt,
    background = Dirt,
    onBackground = Sand,
    surface = Panel,
    onSurface = Sand,
    error = Blood,
)

@Composable
fun JunklandTheme(content: @Composable () -> Unit) {
    // Composables inside content read these colors through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = Colors, content = content)
}
