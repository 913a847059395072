/*
 * Checks SequenceIterator over both of its sources, and checks LevelTable's levels. For
 * GeneratorSequence, repeated hasNext calls must not advance: 1, 2 and 3 come out, the successor
 * of 3 is null so iteration ends, and next then throws NoSuchElementException. A null initial
 * value gives an empty sequence. For FilterSequence only the two leading LevelEntry items come
 * out, and the entry after LevelKeyA never does. LevelKeyA, LevelKeyC and LevelKeyE map to 0, 1
 * and 2, and an entry has no level.
 */
package app.sequence

import app.level.LevelEntry
import app.level.LevelKeyA
import app.level.LevelKeyC
import app.level.LevelKeyE
import app.level.LevelTable
import filtering.FilterSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SequenceIteratorTest {
    @Test
    fun generatorYieldsEachSuccessorUntilNull() {
        val iterator = GeneratorSequence({ 1 }, { value -> (value as Int).takeIf { it < 3 }?.plus(1) }).iterator()
        assertTrue(iterator.hasNext())
        assertTrue(iterator.hasNext())
        assertEquals(listOf<Any>(1, 2, 3), listOf(iterator.next(), iterator.next(), iterator.next()))
        assertEquals(false, iterator.hasNext())
        assertTrue(runCatching { iterator.next() }.exceptionOrNull() is NoSuchElementException)
        assertEquals(emptyList<Any>(), GeneratorSequence({ null }, { it }).toList())
    }

    @Test
    fun filterYieldsLeadingEntriesAndStopsAtTheFirstOtherItem() {
        val first = LevelEntry()
        val second = LevelEntry()
        val iterator = FilterSequence(listOf(first, second, LevelKeyA, LevelEntry())).iterator()
        assertTrue(iterator.hasNext() && iterator.hasNext())
        assertEquals(listOf<Any>(first, second), listOf(iterator.next(), iterator.next()))
        assertEquals(false, iterator.hasNext())
        assertTrue(runCatching { iterator.next() }.exceptionOrNull() is NoSuchElementException)
    }

    @Test
    fun levelTableGivesListedKeysTheirLevel() {
        assertEquals(listOf(0, 1, 2), listOf(LevelKeyA, LevelKeyC, LevelKeyE).map { LevelTable.levels[it] })
        assertNull(LevelTable.levels[LevelEntry()])
    }
}
