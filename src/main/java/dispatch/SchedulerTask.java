/*
 * Common base for runnables queued on a scheduler, holding the submission time and task context as
 * mutable fields.
 */
package dispatch;

import core.TaskMode;

public abstract class SchedulerTask implements Runnable {
   public long submissionTime;
   public TaskMode taskContext;

   public SchedulerTask(long submissionTime, TaskMode taskContext) {
      this.submissionTime = submissionTime;
      this.taskContext = taskContext;
   }
}
