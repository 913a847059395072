package dispatch;

import core.TaskMode;

import executor.WorkerThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each enqueued block on a worker thread, wrapped with its submission time and mode.
 */
public final class TaskScheduler implements Executor {
   private final ExecutorService workers = Executors.newCachedThreadPool(new WorkerThreadFactory());

   public void enqueue(Runnable block, TaskMode mode) {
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
