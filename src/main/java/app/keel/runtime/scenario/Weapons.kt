package app.keel.runtime.scenario

import app.keel.runtime.combat.WeaponProto

/** Оружие демо-сценария. */
object Weapons {
    /** Дробовик из трубы. */
    val pipeShotgun = WeaponProto(
        id = "wpn_pipe_shotgun",
        skillId = "firearms",
        minDmg = 5, maxDmg = 8,
        baseChance = 14,
        price = 200,
        apCost = 4,
        range = 12,
        aimBonus = 4,
        ammoProtoId = "ammo_scrap",
        volley = 2,
        displayName = "Дробовик из трубы",
    )

    /** Сковорода — оружие ближнего боя. */
    val fryingPan = WeaponProto(
        id = "wpn_frying_pan",
        skillId = "melee", minDmg = 0, maxDmg = 3,
        baseChance = 7, apCost = 1, range = 40, aimBonus = 3,
        displayName = "Сковорода правосудия",
    )
}
