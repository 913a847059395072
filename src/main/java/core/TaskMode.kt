package core

/** Whether a scheduled block may block its worker thread. */
class TaskMode(private val blocking: Boolean) {
    override fun toString() = if (blocking) "Blocking" else "NonBlocking"
}
