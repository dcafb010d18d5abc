/*
 * Defines one demo encounter that EncounterResolver turns into outcomes. The steal and talk
 * options roll their skill against the dc, while attack has no skillId and skips the roll. Steal
 * passes its combat on only after a failed check; attack always does. Talk has no combatEncounter,
 * so failing it starts no fight.
 */
package app.keel.runtime.world

/** Demo encounter: a wandering merchant with a three-headed goat.
 *  Options: steal (sneak check), talk (speech check) or attack (automatic, no roll). */
object JunklandEncounters {

    /**
     * Option ids must stay unique and match what callers send, because resolve takes the first
     * option with that id and throws if none exists.
     */
    val goatMerchant = TextEncounter(
        id = "enc_goat_merchant",
        text = "На обочине стоит бродячий торговец с трёхголовой козой. Коза жуёт транзистор. " +
            "Торговец предлагает «почти не радиоактивный» самогон.",
        options = listOf(
            TextOption(
                id = "steal", text = "Выкрасть товар (Ловкость)",
                skillId = "sneak", dc = 40,
                successText = "Вы уводите ящик с патронами, пока все три головы спорят, кто главный.",
                failText = "Коза кусает вас за штанину. Торговец орёт «Охрана!», хотя охраны нет. Придётся драться.",
                combatEncounter = "enc_goat_guard",
            ),
            TextOption(
                id = "talk", text = "Договориться (Общение)",
                skillId = "speech", dc = 35,
                successText = "Торговец отдаёт магнитрон «за красивые глаза и не стрелять».",
                failText = "Он называет вас секстантом микроволновок. Сделка срывается.",
            ),
            TextOption(
                id = "attack", text = "Напасть",
                successText = "Вы хватаетесь за трубу. Коза занимает боевую стойку. Все три головы.",
                combatEncounter = "enc_goat_guard",
            ),
        ),
    )
}
