/*
 * Wraps a plain Runnable as a scheduler task that carries its submission time and task context,
 * and runs the block directly on whatever thread calls run.
 */
package dispatch;

import kotlinx.coroutines.DebugStringsKt;

import core.TaskMode;

public final class RunnableTask extends SchedulerTask {
   public final Runnable block;

   public RunnableTask(Runnable block, long submissionTime, TaskMode taskContext) {
      super(submissionTime, taskContext);
      this.block = block;
   }

   @Override
   public final void run() {
      this.block.run();
   }

   @Override
   public final String toString() {
      // Produces Task[SimpleName@hexAddress, submissionTime, taskContext], using the block's
      // simple class name and hex identity.
      return "Task[" + block.getClass().getSimpleName() + '@' + DebugStringsKt.getHexAddress(block) + ", " + this.submissionTime + ", " + this.taskContext + ']';
   }
}
