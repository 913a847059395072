/*
 * Base coroutine dispatcher that sends every block to its own TaskScheduler with the NonBlocking
 * task context. scheduler must be assigned before the first dispatch, since a null scheduler
 * throws.
 */
package dispatch;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;

public abstract class SchedulerDispatcher extends ExecutorCoroutineDispatcher {
   public TaskScheduler scheduler;

   @Override
   public final void dispatch(CoroutineContext context, Runnable block) {
      this.scheduler.enqueue(block, TaskContext.NonBlocking);
   }
}
