package app.keel.runtime.scenario

import app.keel.runtime.combat.WeaponProto

/** Оружие демо-сценария. */
object Weapons {
    /** Дробовик из трубы. */
    val pipeShotgun = WeaponProto(
        id = "wpn_pipe_shotgun",
        skillId = "firearms",
        dmgMin = 5, dmgMax = 8,
        acc = 14,
        snapAp = 4,
        rangeHex = 12,
        ammoProto = "ammo_scrap",
        magSize = 2,
        nameKey = "Дробовик из трубы",
    )

    /** Сковорода — оружие ближнего боя. */
    val fryingPan = WeaponProto(
        id = "wpn_frying_pan",
        skillId = "melee", dmgMin = 0, dmgMax = 3,
        acc = 7, snapAp = 1, rangeHex = 40,
        nameKey = "Сковорода правосудия",
    )
}
