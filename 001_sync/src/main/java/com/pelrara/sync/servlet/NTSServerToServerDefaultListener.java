package com.pelrara.sync.servlet;

import com.pelrara.sync.hadr.CommandCompleteListener;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.util.TravelerServerInfo;

/**
 * implements the command complete listener with default responses.  Add an empty
 * implementation here to reduce the number of empty implementations required
 * by the actual traveler servlet to server command.  Nearly all servlet to
 * server objects will not be registering with the tracker returned by the
 * send to other servers method.  The response received and ack received
 * are only used for the commands that need to be able to distinguish
 * between the responses from different servers.  
 *
 */
public abstract class NTSServerToServerDefaultListener extends NTSServerToServerSerializable
                                                       implements CommandCompleteListener
{
    /**
     * Serialized form is exchanged between servers; keep this value in step with field changes.
     */
    private static final long serialVersionUID = 8394407079545242271L;
	
    /**
     * Default constructor.
     */
    public NTSServerToServerDefaultListener()
    {
        super();
    }
    
    /**
     * If set, this request was received from outside the cluster
     * 
     * @param isRemote - True if sent from remote host.
     */
    public NTSServerToServerDefaultListener(boolean isRemote)
    {
    	super(isRemote);
    }

    /**
     * Copy constructor.   Used to copy an object in order to send a response
     * @param req request to copy from
     */
    public NTSServerToServerDefaultListener(NTSServerToServerSerializable req)
    {
        // This copy always produces a RESPONSE; use the two-argument form for ACK or UPDATE.
        super(req, Type.RESPONSE);
    }

    /**
     * Copy constructor.   Used to copy an object in order to send a response
     * @param req request to copy from
     * @param type type of object it is
     */
    public NTSServerToServerDefaultListener(NTSServerToServerSerializable req, Type type)
    {
        super(req, type);
    }
    
    /**
     * once all responses have been received from the servers, call this function
     * @param tracker has the status of the responses
     */
    @Override
    public void commandComplete(ServerCommandTracker tracker) { }

    /**
     * only override this with actual processing if the type of request being sent is expected
     * to be part of multiple requests differentiated by the servers returning the responses
     * @param tracker the tracker for this command
     * @param tsi the travelerserver info object of the server
     * @param response the actual response from the server
     */
    @Override
    public void responseReceived(ServerCommandTracker tracker, 
                                 TravelerServerInfo tsi, 
                                 NTSServerToServerSerializable response) { }
    
    @Override
    public void updateReceived(ServerCommandTracker tracker, 
    								TravelerServerInfo tsi, 
    								NTSServerToServerSerializable update) { }

    @Override
    public void ackReceived(ServerCommandTracker tracker, TravelerServerInfo tsi) { }
}
