/*
 * Builds a scripted demo from the runtime's systems: a two-fighter hex arena, a two-node world map
 * with one road, an item catalog with one recipe, and runs that chain them into a text log. In
 * runStoryBeat, control goes from travel to the goat-merchant encounter, then to crafting, a
 * caravan companion and finally a full auto-battle. The encounter, the craft and each battle get
 * their own fresh SeededRng built from the same seed. Each therefore starts at the same point of
 * the stream instead of sharing one consumed stream, so reordering the steps does not shift
 * anyone's rolls.
 */
package app.keel.runtime.scenario

import app.keel.runtime.combat.AttackMode
import app.keel.runtime.combat.AutoBattler
import app.keel.runtime.combat.BodyPart
import app.keel.runtime.combat.CombatEnd
import app.keel.runtime.combat.CombatSpeed
import app.keel.runtime.combat.CombatSystem
import app.keel.runtime.combat.Combatant
import app.keel.runtime.combat.Team
import app.keel.runtime.hex.HexMap
import app.keel.runtime.inv.Caravan
import app.keel.runtime.inv.CraftResult
import app.keel.runtime.inv.CraftSystem
import app.keel.runtime.inv.Inventory
import app.keel.runtime.inv.ItemProto
import app.keel.runtime.inv.Recipe
import app.keel.runtime.rng.SeededRng
import app.keel.runtime.smart.SmartRules
import app.keel.runtime.smart.SmartSheet
import app.keel.runtime.world.CalendarState
import app.keel.runtime.world.EncounterResolver
import app.keel.runtime.world.FlagStore
import app.keel.runtime.world.JunklandEncounters
import app.keel.runtime.world.Supplies
import app.keel.runtime.world.TravelResult
import app.keel.runtime.world.TravelSystem
import app.keel.runtime.world.WorldEdge
import app.keel.runtime.world.WorldMap
import app.keel.runtime.world.WorldNode

/**
 * Демо-сценарий «Свалка 2099»: хекс-арена, карта мира, текстовая встреча,
 * верстак и автобой.
 */
object JunklandDemo {

    /**
     * Малая гекс-арена: игрок против сектанта-микроволновки.
     * Возвращает настроенный и запущенный бой.
     */
    fun microwaveArena(rng: SeededRng = SeededRng(2099), arena: Int = 8): CombatSystem {
        val map = HexMap.arena(arena)
        val player = SmartSheet.presetScavenger()
        val cultist = SmartSheet.presetCultist()
        val rules = SmartRules()

        // hp and ap both start equal to their maxima from the sheet, so both fighters enter the
        // fight fresh.
        val pl = Combatant(
            id = "player", name = "Шакал",
            team = Team.PLAYER, sheet = player,
            hex = map.hexAt(1, 4),
            hp = player.maxHp(rules), maxHp = player.maxHp(rules),
            ap = player.maxAp(rules), maxAp = player.maxAp(rules),
            weapon = Weapons.pipeShotgun,
        )
        // The cultist's column follows the arena size: with arena 8 it stands at hexAt(6, 3), and
        // with arena 6 at hexAt(4, 3), while the player always starts at hexAt(1, 4).
        val cu = Combatant(
            id = "cultist", name = "Сектант-микроволновка",
            team = Team.ENEMY, sheet = cultist,
            hex = map.hexAt(arena - 2, 3),
            hp = cultist.maxHp(rules), maxHp = cultist.maxHp(rules),
            ap = cultist.maxAp(rules), maxAp = cultist.maxAp(rules),
            weapon = Weapons.fryingPan,
        )

        val combat = CombatSystem(map, rng = rng)
        // Both combatants are added before start(), so the turn order is set up with both of them
        // present.
        combat.add(pl)
        combat.add(cu)
        combat.start()
        return combat
    }

    /** Карта мира: караван → капище микроволновок. */
    fun world(): Pair<TravelSystem, FlagStore> {
        // The edge's endpoints "caravan" and "shrine" must match node ids, and runStoryBeat
        // travels by the id "shrine".
        val map = WorldMap(
            nodes = listOf(
                WorldNode("caravan", "map_caravan", 0.2f, 0.5f, "Караван"),
                WorldNode("shrine", "map_microwave_shrine", 0.7f, 0.4f, "Капище микроволновок"),
            ),
            edges = listOf(
                WorldEdge("e_caravan_shrine", "caravan", "shrine",
                    minutes = 40, waterCost = 1, fuelCost = 2, danger = 60,
                    encounterTable = "enc_goat_merchant"),
            ),
        )
        // Travel has its own fixed seed 2099, whose first d100 is 53: under danger 60 the first trip
        // meets the goat merchant. The road leg is the same whatever seed runStoryBeat gets.
        val travel = TravelSystem(
            world = map,
            supplies = Supplies(water = 5, fuel = 5),
            calendar = CalendarState(480),
            rng = SeededRng(2099),
        )
        // Each call returns a new FlagStore, so flags set by an encounter belong to that one run
        // only.
        return travel to FlagStore()
    }

    /** Каталог прототипов для крафта. */
    fun catalog(): Map<String, ItemProto> = listOf(
        ItemProto("scrap", "Лом", 0.5, stackable = true, value = 1),
        ItemProto("pipe", "Труба", 1.5, stackable = true, value = 3),
        ItemProto("wpn_pipe_shotgun", "Дробовик из трубы", 2.2, value = 40),
        ItemProto("magnetron", "Магнитрон", 0.8, value = 25),
        ItemProto("ammo_scrap", "Патроны из гвоздей", 0.05, stackable = true, value = 1),
    ).associateBy { it.id }

    /**
     * outputId must be a key of catalog(). Here it names wpn_pipe_shotgun.
     */
    fun recipes(): List<Recipe> = listOf(
        Recipe(
            id = "r_pipe_shotgun", name = "Дробовик из водопроводной трубы",
            inputs = mapOf("pipe" to 1, "scrap" to 3),
            outputId = "wpn_pipe_shotgun",
            dc = 25,
        ),
    )

    /** Автобой на арене на скорости ×2; возвращает лог боя. */
    fun runAutoBattle(seed: Long = 2099): List<String> {
        // A fresh generator is built from seed, so the same seed replays the same battle whether
        // or not runStoryBeat called it.
        val battle = microwaveArena(SeededRng(seed), arena = 8)
        battle.speed = CombatSpeed.X2
        battle.tickAuto(80)               // предохранитель от бесконечного боя
        return battle.log
    }

    /** Сценарий: дорога → встреча → верстак → автобой → лог. */
    fun runStoryBeat(seed: Long = 2099): List<String> {
        val log = mutableListOf<String>()
        log += "=== Свалка 2099 / Junkland 2099 ==="

        // world() builds new travel state on every call, so each run starts with water 5, fuel 5
        // and calendar 480.
        val (travel, flags) = world()
        log += "Старт: ${travel.at}, вода=${travel.supplies.water}, топливо=${travel.supplies.fuel}"

        // If travel fails, only the encounter is skipped: crafting and the battle still run and
        // are logged.
        when (val r = travel.travel("shrine")) {
            is TravelResult.Fail -> log += "Не удалось выйти: ${r.reason}"
            is TravelResult.Ok -> {
                log += "Дорога ${r.edge.id}, встреча=${r.encounterTable}"

                val scavenger = SmartSheet.presetScavenger()
                // The goat merchant is used directly rather than looked up from r.encounterTable,
                // which is only printed.
                log += JunklandEncounters.goatMerchant.text

                // Авто-выбор по умолчанию — «договориться».
                val outcome = EncounterResolver.resolve(
                    JunklandEncounters.goatMerchant, "talk", scavenger, SeededRng(seed), flags,
                )
                log += "Выбор «договориться»: ${outcome.text} (${outcome.grade})"
            }
        }

        // Крафт на верстаке.
        val inv = Inventory { 80.0 }
        // The inventory holds 1 pipe and 5 scrap, which covers the recipe's 1 pipe and 3 scrap
        // with 2 scrap to spare.
        inv.add("pipe", 1)
        inv.add("scrap", 5)
        // The recipe's outputId, wpn_pipe_shotgun, is a key in catalog(), which this CraftSystem
        // receives together with the recipe.
        val craft = CraftSystem(recipes(), catalog()).craft(
            "r_pipe_shotgun", inv, SmartSheet.presetScavenger(), SeededRng(seed),
        )
        log += when (craft) {
            is CraftResult.Ok -> "Верстак каравана: собран ${craft.recipe.name} (бросок ${craft.roll})"
            is CraftResult.Fail -> "Верстак: ${craft.reason}"
        }

        // Спутник каравана — пылесос.
        val caravan = Caravan()
        caravan.companions += "Пылесос «Санитайзер-13»"
        log += "${caravan.name}. Спутники: ${caravan.companions.joinToString()}"

        log += "--- автобой у капища ---"
        // Appends the battle's whole log after the marker line, using the same seed as the
        // encounter and the craft.
        log += runAutoBattle(seed)
        return log
    }

    /**
     * Прицельный выстрел: автобой идёт до хода игрока, затем игрок бьёт
     * сектанта прицельно в глаза, а если такой выстрел невозможен — навскидку.
     * Возвращает лог боя.
     */
    fun aimedShotDemo(seed: Long = 7): String {
        val battle = microwaveArena(SeededRng(seed), 6)
        val player = battle.combatants.getValue("player")
        val cultist = battle.combatants.getValue("cultist")

        // Non-player turns are handed to AutoBattler until the player holds the turn or the fight
        // ends, and the elvis break leaves the loop if no one holds the turn.
        while (battle.current()?.id != player.id && battle.finished == CombatEnd.NONE) {
            AutoBattler.act(battle, battle.current() ?: break)
        }
        // If the fight ended before the player's turn came, no shot is fired and only the log so
        // far is returned.
        if (battle.current()?.id == player.id) {
            // The aimed eye shot is checked with preview first, so when it is invalid the player
            // falls back to a snap shot with BodyPart.NONE instead of calling attack with an
            // invalid aimed shot.
            val eyesValid = battle.preview(player, cultist, AttackMode.AIMED, BodyPart.EYES).valid
            if (eyesValid) battle.attack(player.id, cultist.id, AttackMode.AIMED, BodyPart.EYES)
            else battle.attack(player.id, cultist.id, AttackMode.SNAP, BodyPart.NONE)
        }
        return battle.log.joinToString("\n")
    }
}
