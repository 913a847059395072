/*
 * Walks one of two sources through a single Iterator of Any. The first source is a
 * GeneratorSequence, which yields an initial value and then each next value derived from the
 * previous one until it returns null. The second is the items of a FilterSequence, read up to the
 * first item that is not a LevelEntry. hasNext and next share nextValue and state, so hasNext
 * fetches at most one value ahead and next hands that value out.
 */
package app.sequence

import filtering.FilterSequence
import app.level.LevelEntry
import app.level.LevelItem

class SequenceIterator : Iterator<Any> {

    private enum class State { START, UNINIT, ACTIVE, DONE }

    private val mode: Int      // 0 = generator, 1 = leading LevelEntry items
    private val source: Any

    /**
     * Generator mode starts in START so that its first advance calls getInitialValue. Filtered
     * mode starts in UNINIT.
     */
    private var state = State.UNINIT
    private var nextValue: Any? = null

    constructor(gen: GeneratorSequence) {
        mode = 0
        source = gen
        state = State.START
    }

    constructor(filtered: FilterSequence) {
        mode = 1
        source = filtered.items.iterator()
        state = State.UNINIT
    }

    // -------- Common Iterator Interface --------

    override fun next(): Any {
        if (mode == 0) {
            if (state == State.START || state == State.UNINIT) advanceGenerator()
            if (state == State.DONE) throw NoSuchElementException()
            // Setting UNINIT while keeping nextValue lets the following advance pass the value
            // just returned to getNextValue.
            return nextValue!!.also { state = State.UNINIT }
        } else {
            if (state == State.UNINIT) advanceFiltered()
            if (state == State.DONE) throw NoSuchElementException()
            val v = nextValue!!
            nextValue = null
            state = State.UNINIT
            return v
        }
    }

    override fun hasNext(): Boolean {
        return when (mode) {
            0 -> {
                if (state == State.START || state == State.UNINIT) advanceGenerator()
                state == State.ACTIVE
            }
            else -> {
                if (state == State.UNINIT) advanceFiltered()
                state == State.ACTIVE
            }
        }
    }

    // -------- Generator Mode --------

    private fun advanceGenerator() {
        val g = source as GeneratorSequence

        // START is used once. After that each value is computed from the previous one, so
        // generator mode must never clear nextValue.
        val r = if (state == State.START) g.getInitialValue() else g.getNextValue(nextValue!!)

        nextValue = r
        state = if (r == null) State.DONE else State.ACTIVE
    }

    // -------- Filtered Mode --------

    private fun advanceFiltered() {
        val it = source as Iterator<LevelItem>

        // Iteration ends at the first item that is not a LevelEntry.
        if (it.hasNext()) {
            // The item is consumed before the type check, so an item that is not a LevelEntry is
            // dropped rather than returned.
            val item = it.next()
            if (item is LevelEntry) {
                nextValue = item
                state = State.ACTIVE
                return
            }
        }

        // Once DONE, neither mode advances again, so hasNext stays false and next keeps throwing.
        state = State.DONE
    }
}
