package app.keel.runtime.rng

/**
 * Детерминированный PRNG поверх SplitMix64.
 *
 * Учебная модель — не криптографически стойкий генератор; принципиально
 * другое здесь в том, что:
 * - поток полностью воспроизводим по `seed`,
 * - его текущее состояние явно снимается через [snapshot] и восстанавливается конструктором из [RngState],
 * - никогда не подмешиваем системное время или нестабильный хеш.
 */
class SeededRng(private var seed: Long, private var counter: Long = 0L) {

    constructor(state: RngState) : this(state.seed, state.counter)

    fun snapshot(): RngState = RngState(seed, counter)

    /** Следующее 64-битное число. SplitMix64. */
    fun nextLong(): Long {
        // The counter counts draws and is saved with the seed, so a snapshot records how many
        // numbers were taken.
        counter++
        seed += GOLDEN
        var z = seed
        z = (z xor (z ushr 30)) * -0x40A7B892E31B1A47L   // 0xBF58476D1CE4E5B9
        z = (z xor (z ushr 27)) * -0x6B2FB644ECCEEE15L   // 0x94D049BB133111EB
        z = z xor (z ushr 31)
        return z
    }

    fun nextBits(bits: Int): Int {
        // Keeps the top bits. For 1..31 the result is non-negative. For 32 the Int may be
        // negative. For 0 the shift of 64 wraps to 0, and the low 32 bits come back.
        return (nextLong() ushr (64 - bits)).toInt()
    }

    /** Целое в диапазоне [min, max]. */
    fun int(min: Int, max: Int): Int {
        require(max >= min) { "max < min" }
        if (max == min) return min
        // The span is computed in Long so that int(Int.MIN_VALUE, Int.MAX_VALUE) gives 2^32
        // without overflow. For int(1, 100) the span is 100, r is 0..99 and the result is 1..100.
        val span = max.toLong() - min.toLong() + 1L
        val value = nextLong()
        // Беззнаковый остаток: результат всегда неотрицателен и меньше span.
        val r = java.lang.Long.remainderUnsigned(value, span)
        return (min.toLong() + r).toInt()
    }

    /** Бросок d100, 1..100. */
    fun d100(): Int = int(1, 100)

    /** Порождает отдельную ветку потока: полезно, чтобы для одного события
     *  использовать отдельный стабильный поток. */
    fun fork(salt: Long = 1): SeededRng = SeededRng(salt xor seed, 0)

    companion object {
        private const val GOLDEN: Long = -0x61C8864680B583EBL // 0x9E3779B97F4A7C15
    }
}
