/*
 * Dispatches each coroutine block onto the shared scheduler held by SchedulerHolder, tagged with
 * the Blocking task context rather than NonBlocking.
 */
package dispatch;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DefaultDispatcher extends CoroutineDispatcher {
   public static final DefaultDispatcher INSTANCE = new DefaultDispatcher();

   @Override
   public final void dispatch(CoroutineContext context, Runnable block) {
      SchedulerHolder.dispatcher.scheduler.enqueue(block, TaskContext.Blocking);
   }
}
