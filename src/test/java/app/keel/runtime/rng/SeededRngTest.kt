/*
 * Tests the seeded RNG: each seed gives a fixed d100 stream, a snapshot resumes the stream, forks
 * are streams of their own, and int stays within its inclusive bounds.
 */
package app.keel.runtime.rng

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SeededRngTest {
    private fun SeededRng.take(n: Int) = List(n) { d100() }

    @Test fun sameSeedSameStream() {
        assertEquals(listOf(66, 20, 91, 36), SeededRng(1).take(4))
        assertNotEquals(SeededRng(1).take(8), SeededRng(2).take(8))
    }

    @Test fun snapshotAndRestoreContinueTheStream() {
        val a = SeededRng(7)
        a.take(3)
        val snap = a.snapshot()
        // The snapshot holds the seed and the count of draws used, here 3.
        assertEquals(RngState(snap.seed, 3), snap)
        assertEquals(a.take(5), SeededRng(snap).take(5))
    }

    @Test fun forkIsItsOwnStableStream() {
        val a = SeededRng(7)
        assertEquals(a.fork(3).take(5), SeededRng(7).fork(3).take(5))
        // A fork depends only on the seed and the fork id, and its draws differ from the parent's.
        assertNotEquals(a.fork(3).take(5), a.take(5))
    }

    @Test fun intStaysInRange() {
        val r = SeededRng(5)
        // 500 draws cover every value from -2 to 2 inclusive and nothing outside it.
        assertTrue(List(500) { r.int(-2, 2) }.toSet() == setOf(-2, -1, 0, 1, 2))
        assertEquals(4, r.int(4, 4))
        // A lower bound above the upper bound throws.
        assertThrows(IllegalArgumentException::class.java) { r.int(2, 1) }
    }
}
