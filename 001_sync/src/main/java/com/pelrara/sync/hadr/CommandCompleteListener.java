package com.pelrara.sync.hadr;

import com.pelrara.sync.servlet.NTSServerToServerSerializable;
import com.pelrara.sync.util.TravelerServerInfo;

/**
 * Listener for when commands are complete so the user can react.
 */
public interface CommandCompleteListener {

    /**
     * This method will get called when a command is fully complete.
     */
    public void commandComplete(ServerCommandTracker tracker);
    
    /**
     * This method will get called when the command's response has been received.
     */
    public void responseReceived(ServerCommandTracker tracker, TravelerServerInfo tsinfo, NTSServerToServerSerializable response);
    
    /**
     * This method will get called when the command's update has been received.
     */
    public void updateReceived(ServerCommandTracker tracker, TravelerServerInfo tsinfo, NTSServerToServerSerializable update);
    
    /**
     * this method will get called when an ack has been received.
     * @param tracker
     * @param tsinfo
     */
    public void ackReceived(ServerCommandTracker tracker, TravelerServerInfo tsinfo);
}
