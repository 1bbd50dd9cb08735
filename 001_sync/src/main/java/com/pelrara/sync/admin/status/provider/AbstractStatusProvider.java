package com.pelrara.sync.admin.status.provider;

/**
 * This class provides an abstract implementation of the StatusProvider interface.  The constructor of this class
 * should be invoked by any subclasses to be sure that subclass instances maintain their initialization order.
 * Providers compare by that order.
 */
public abstract class AbstractStatusProvider implements StatusProvider, Comparable<AbstractStatusProvider> {

   /**
    * Shared counter read and bumped by every subclass constructor with no locking, so ordinals
    * follow construction order only as long as providers are built on one thread.
    */
   private static int nextOrdinal = 0;

   private final Integer ordinal;

   protected AbstractStatusProvider() {
      ordinal = nextOrdinal++;
   }

   @Override
   public void initialize() {
      // Empty
   }

   @Override
   public void terminate() {
      // Empty
   }

   @Override
   public void userReaped(String username) {
      // Empty
   }

   @Override
   public void serverReaped(String serverName) {
      // Empty
   }

   @Override
   public long getDelay() {
      return 0;
   }

   @Override
   public int compareTo(AbstractStatusProvider otherProvider) {
      // Orders providers by construction order; a provider built earlier sorts first, and two
      // distinct providers never compare equal.
      return ordinal.compareTo(otherProvider.ordinal);
   }

}
