package com.pelrara.sync.hadr;

/**
 * Shared constants for load-balancing locks on a user.
 */
public class LoadBalancerConstants {

    /**
     * Based on the thought that we probably want more than one thing we might
     * want to eventually protect on a user, but that each thing is an exclusive
     * lock, use an array of keys to allow for that in the future and start with 
     * a single key for the monitorkey.
     */
    public static final long MONITOR_KEY = 1L;
    
    /**
     * Use an integer mask so we can have multiple things that would want to 
     * tweak this so that we can have a bunch of different types locking all
     * together which would eliminate dup entries.
     * 
     * First, set up the ability for push clients to lock it.  This prevents
     * push processing from being allowed to occur at random on a load 
     * balancer.
     */
    public static final int MASK_PERMHOLD = 1;
    
    /**
     * Here is the bit we use to force the user load to be relatively balanced 
     * so that push processing will not happen more than will be generally 
     * expected.
     */
    public static final int MASK_PUSHBALANCE = 2;
    
}
