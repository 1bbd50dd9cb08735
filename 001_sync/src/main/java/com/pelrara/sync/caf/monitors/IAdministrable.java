/*
 * Lifecycle operations for an administered component: start, stop, restart, and shutdown with a
 * wait time in milliseconds; AbstractBackEndAdapter implements them.
 */
package com.pelrara.sync.caf.monitors;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.admin.IAdminOneStepInit;
import com.pelrara.sync.util.ComponentNotStartedException;

public interface IAdministrable extends IAdminOneStepInit {

  public abstract void restart () throws CAFException, ComponentNotStartedException;

  public abstract void shutdown (long msTimeToWait);

  public abstract void startup () throws CAFException, ComponentNotStartedException;

  public abstract void stop ();
}
