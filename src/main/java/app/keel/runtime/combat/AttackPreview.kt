package app.keel.runtime.combat

/**
 * Превью выстрела: стоимость AP, шанс попадания, дистанция и модификаторы.
 */
data class AttackPreview(
    val apCost: Int,
    val chance: Int,
    val dist: Int,
    val rangePen: Int,
    val coverPen: Int,
    val aimedMod: Int,
    val valid: Boolean,
    val reason: String? = null
)
