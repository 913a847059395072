package app.sequence

/** Starts at the initial value and goes on with each value's successor until one is null. */
class GeneratorSequence(private val initial: () -> Any?, private val successor: (Any) -> Any?) : Sequence<Any> {
    fun getInitialValue(): Any? = initial()

    fun getNextValue(value: Any): Any? = successor(value)

    override fun iterator(): Iterator<Any> = SequenceIterator(this)
}
