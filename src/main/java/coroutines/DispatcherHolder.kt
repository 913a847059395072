package coroutines

import dispatch.DefaultDispatcher

/** The project's own dispatcher: io runs blocks as blocking work on the default scheduler. */
object DispatcherHolder {
    @JvmField
    val io: DefaultDispatcher = DefaultDispatcher.INSTANCE
}
