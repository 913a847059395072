/*
 * Maps an index to one of three coroutine launches on the tunnel controller's main scope, all
 * dispatched on DispatcherHolder.io. This lets a single Runnable type be posted for each action.
 */
package app.vpn;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import coroutines.DispatcherHolder;

import tunnel.TunnelController;

public final class LaunchRunnable implements Runnable {
   public final int index;
   public final TunnelController owner;

   public LaunchRunnable(TunnelController owner, int index) {
      this.index = index;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.index) {
         case 0: {
            BuildersKt.launch(owner.mainScope, DispatcherHolder.io, CoroutineStart.DEFAULT, new SetFlagOff(owner, null));
            return;
         }
         case 1: {
            BuildersKt.launch(owner.mainScope, DispatcherHolder.io, CoroutineStart.DEFAULT, new SetFlagOn(owner, null));
            return;
         }
         // Every index other than 0 and 1, for example 2 or -1, starts the network recovery
         // window.
         default: {
            BuildersKt.launch(owner.mainScope, DispatcherHolder.io, CoroutineStart.DEFAULT, new NetworkRecoveryWindow(owner, null));
            return;
         }
      }
   }
}
