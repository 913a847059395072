package executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the worker threads and makes them daemons, so idle workers never keep the process alive.
 */
public final class WorkerThreadFactory implements ThreadFactory {
   private final AtomicInteger count = new AtomicInteger();

   @Override
   public Thread newThread(Runnable block) {
      Thread thread = new Thread(block, "vpn-worker-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
