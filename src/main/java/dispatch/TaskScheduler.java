package dispatch;

import core.TaskMode;

import executor.WorkerThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Runs each enqueued block on a worker thread, wrapped with its submission time and mode.
 */
public final class TaskScheduler implements Executor {
   public static final AtomicLongFieldUpdater<TaskScheduler> stateUpdater = AtomicLongFieldUpdater.newUpdater(TaskScheduler.class, "state");
   /** Blocks enqueued so far. */
   public volatile long state;
   private final ExecutorService workers = Executors.newCachedThreadPool(new WorkerThreadFactory());

   public void enqueue(Runnable block, TaskMode mode) {
      stateUpdater.incrementAndGet(this);
      workers.execute(new RunnableTask(block, System.nanoTime(), mode));
   }

   @Override
   public void execute(Runnable block) {
      enqueue(block, TaskContext.NonBlocking);
   }

   public void shutdown() {
      workers.shutdown();
   }
}
