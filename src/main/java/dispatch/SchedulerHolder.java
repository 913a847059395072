package dispatch;

import java.util.concurrent.Executor;

/**
 * The scheduler-backed dispatcher whose scheduler DefaultDispatcher hands its blocks to.
 */
public final class SchedulerHolder extends SchedulerDispatcher {
   public static final SchedulerHolder dispatcher = new SchedulerHolder();

   private SchedulerHolder() {
      this.scheduler = new TaskScheduler();
   }

   @Override
   public Executor getExecutor() {
      return this.scheduler;
   }

   @Override
   public void close() {
      this.scheduler.shutdown();
   }
}
