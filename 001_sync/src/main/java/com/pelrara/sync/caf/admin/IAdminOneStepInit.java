package com.pelrara.sync.caf.admin;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.util.ComponentNotStartedException;

/**
 * Interface for defining how component is initialized.
 *
 *
 */
public interface IAdminOneStepInit {

    /**
     * Method to shutdown thread.
     *
     * @param timeout - time before shutdown
     */
    // re: params
    // param - timeout - time before shutdown
    // methodbody
    // perform some sort of wait / thread kill type function
    // /methodbody
    public void shutdown(long timeout)
        throws CAFException;

    /**
     * Method to startup thread.
     */
    // re: params
    // specifies using any initialization parameters for self
    // /re
    // methodbody
    // Just start up the thread
    // /methodbody
    public void startup()
        throws CAFException, com.pelrara.sync.util.ComponentNotStartedException;

    /**
     * Method to stop kick out and stop thread.
     */
    // re: params
    // No parameters
    // methodbody
    // stops the thread aggressively w/out waiting
    // /methodbody
    public void stop()
        throws CAFException;

    /**
     * Method for restart thread.
     */
    // re: params
    // specifies any initialization parameters for self
    // /re
    // methodbody
    // specify the restart function
    // /methodbody
    public void restart()
        throws CAFException, com.pelrara.sync.util.ComponentNotStartedException;

} // end public interface IAdminOneStepInit
