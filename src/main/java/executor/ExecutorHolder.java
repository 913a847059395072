/*
 * A StatusReporter subclass with a shared volatile instance field, whose constructor picks its
 * lock object by kind.
 */
package executor;

import java.util.concurrent.Executors;

import app.vpn.util.StatusReporter;

public final class ExecutorHolder extends StatusReporter {
   public static volatile ExecutorHolder instance;
   public final Object lock;

   public ExecutorHolder(int kind) {
      super();
      switch (kind) {
         case 1:
            // Kind 1 is the only case with a plain Object lock, so nesting stops after one level.
            this.lock = new Object();
            Executors.newFixedThreadPool(4, new WorkerThreadFactory());
            return;
         default:
            // any other kind wraps a worker holder of kind 1
            this.lock = new ExecutorHolder(1);
            return;
      }
   }
}
