package coroutines

import dispatch.DefaultDispatcher
import dispatch.SchedulerHolder

/** The project's own dispatchers: io runs blocks as blocking work on the default scheduler. */
object DispatcherHolder {
    @JvmField
    val io: DefaultDispatcher = DefaultDispatcher.INSTANCE

    @JvmField
    val defaultScheduler: SchedulerHolder = SchedulerHolder.dispatcher
}
