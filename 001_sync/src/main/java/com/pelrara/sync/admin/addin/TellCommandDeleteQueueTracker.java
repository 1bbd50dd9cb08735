/*
 * Wait object that only holds a public done flag, which setDone writes and isDone reads.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.util.IWaitObjectWithDone;

public class TellCommandDeleteQueueTracker implements IWaitObjectWithDone {
   public boolean isDone = false;
   @Override
   public boolean isDone() {
      return isDone;
   }

   @Override
   public void setDone(boolean isDone) {
      this.isDone = isDone;
   }
}
