/*
 * Holds one weapon's fixed stats, where only id, skillId, dmgMin and dmgMax must be given.
 */
package app.keel.runtime.combat

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, so fields with defaults may be left out of
 * decoded input.
 */
@Serializable
data class WeaponProto(
    val id: String,
    val skillId: String,
    val acc: Int = 0,
    val dmgMin: Int,
    val dmgMax: Int,
    val dmgType: String = "kinetic",
    val critMul: Int = 200,
    val rangeHex: Int = 1,
    val rangeStep: Int = 30,
    val snapAp: Int = 3,
    val ammoProto: String? = null,
    val magSize: Int = 0,
    /** Falls back to [id] when not given. */
    val nameKey: String = id
)
