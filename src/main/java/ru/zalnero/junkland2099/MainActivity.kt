/*
 * Hosts the game's Compose UI in one activity: the GameViewModel comes from viewModels(), so it
 * survives configuration changes, and JunklandApp, inside JunklandTheme, shows the hub, encounter
 * or combat screen matching the model's current screen.
 */
package ru.zalnero.junkland2099

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import ru.zalnero.junkland2099.ui.CombatScreen
import ru.zalnero.junkland2099.ui.EncounterScreen
import ru.zalnero.junkland2099.ui.HubScreen
import ru.zalnero.junkland2099.ui.JunklandTheme

class MainActivity : ComponentActivity() {
    private val vm: GameViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            JunklandTheme {
                JunklandApp(vm)
            }
        }
    }
}

@Composable
private fun JunklandApp(model: GameViewModel) {
    // tick + screen are read here so every tick/screen change recomposes the host.
    model.tick
    // The when is used as a statement, so the compiler need not demand that every HostScreen value
    // has a branch; a new value without one would show nothing.
    when (model.screen) {
        HostScreen.HUB -> HubScreen(model)
        HostScreen.ENCOUNTER -> EncounterScreen(model)
        HostScreen.COMBAT -> CombatScreen(model)
    }
}
