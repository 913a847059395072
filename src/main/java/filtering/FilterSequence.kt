package filtering

import app.level.LevelItem
import app.sequence.SequenceIterator

/** The leading LevelEntry items of a listing; iteration stops at the first other item. */
class FilterSequence(val items: Iterable<LevelItem>) : Sequence<Any> {
    override fun iterator(): Iterator<Any> = SequenceIterator(this)
}
