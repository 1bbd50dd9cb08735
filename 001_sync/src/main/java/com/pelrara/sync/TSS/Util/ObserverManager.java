package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.Action.ActionMgr;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Registers the registered observers and notifies them of TSS actions for up or down sync.
 * 
 */
public class ObserverManager {
    /** list of incoming observers */
    private final Collection<ActionProcessor> inObservers = new ArrayList<ActionProcessor>();

    /** list of outgoing observers */
    private final Collection<ActionProcessor> outObservers;

    /**
     * Constructor
     */
    public ObserverManager() {
        this.outObservers = new ArrayList<ActionProcessor>();
    }

    /**
     * Notify the list of incoming observers of a newly received action.
     * 
     * @param am the ActionManager for each observer to call upon for additional actions
     * @param ao the incoming TSS action
     */
    public void notifyIncomingObservers(ActionMgr am, ActionObject[] ao) {
        notifyObservers(am, ao, true);
    }

    /**
     * Notify the list of outgoing observers of a newly received action.
     * 
     * @param am the ActionManager for each observer to call upon for additional actions
     * @param ao the outgoing TSS action
     */
    public void notifyOutgoingObservers(ActionMgr am, ActionObject[] ao) {
        notifyObservers(am, ao, false);
    }

    /**
     * Notify a list of observers of an action.
     * 
     * @param am the ActionManager for each observer to call upon for additional actions
     * @param ao the TSS action being received
     * @param in whether or not this action is incoming to the device
     */
    private void notifyObservers(ActionMgr am, ActionObject[] ao, boolean in) {
        // The flag chooses which list is notified. The two lists are independent, so an observer
        // added to only one is never called for the other direction.
        Iterator iter = in ? this.inObservers.iterator() : this.outObservers.iterator();

        while (iter.hasNext()) {
            ActionProcessor element = (ActionProcessor) iter.next();

            // Observers run in the order they were added, on the caller's thread. An exception
            // from one stops the rest, and adding an observer from inside doWork makes the
            // ArrayList iterator throw ConcurrentModificationException.
            element.doWork(am, ao);
        }
    }

    /**
     * Adds an observer to be notified of incoming TSS actions.
     * 
     * @param ap an observer to be notified
     */
    public void addIncomingObserver(ActionProcessor ap) {
        // Duplicates are not checked, so an observer added twice is notified twice.
        inObservers.add(ap);
    }

    /**
     * Adds an observer to be notified of outgoing TSS actions.
     * 
     * @param ap an observer to be notified
     */
    public void addOutgoingObserver(ActionProcessor ap) {
        outObservers.add(ap);
    }
}
