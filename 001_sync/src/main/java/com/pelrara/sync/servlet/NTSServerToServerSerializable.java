package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.hadr.CommandCompleteListener;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.TravelerServerInfo;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

/**
 * the NTSServerToServerSerializable class is the base class of all of ServerToServer requests sent between Traveler Servers 
 * Class contains a correlator member which will uniquely identify any requests sent between Traveler Servers
 * 
 *
 */

public abstract class NTSServerToServerSerializable extends NTSServletSerializableBase implements CommandCompleteListener
{

    /**
     * Serialized form is exchanged between servers; keep this value in step with field changes.
     */
    private static final long serialVersionUID = -5212613030796314774L;
    
    public enum Type
    {
        COMMAND, ACK, RESPONSE, UPDATE  /*UPDATE type used for similar responses from multiple servers*/
    }

    private long sendingServerLID;
    private String correlator;
    private boolean sentByServlet;
    private final long reqCreationTimestamp;
    private long rspCreationTimestamp;
    /**
     * Remote objects skip the LID and local-server lookups and are given a temporary server record
     * instead.
     */
    protected boolean isRemote = false; /*reqObj sent from remote server, not within this cluster */

    private final Type type;
    
    /**
     * Transient fields are not sent; they are set on the receiving side from the socket.
     */
    protected transient InetAddress remoteAddr;
    protected transient TravelerServerInfo sendingServerInfo;
    
    public NTSServerToServerSerializable()
    {
        super();
        this.type = Type.COMMAND;
        this.sendingServerLID = Heartbeat.getInstance().getServerLid();
        reqCreationTimestamp = System.currentTimeMillis();
    }
    
    /**
     * If set, this request was received from outside the cluster
     * 
     * @param isRemote - True if sent from remote server.
     */
    public NTSServerToServerSerializable(boolean isRemote)
    {
        super();
        this.type = Type.COMMAND;
        this.sendingServerLID = Heartbeat.getInstance().getServerLid();
        reqCreationTimestamp = System.currentTimeMillis();
        this.isRemote = isRemote;
    }
    
    /**
     * Copy constructor
     * @param req the NTSServerToServerSerializable object that you are copying from
     * @param type the type of object it is
     */
    public NTSServerToServerSerializable(NTSServerToServerSerializable req, Type type)
    {
        super();
        this.type = type;
        this.sendingServerLID = Heartbeat.getInstance().getServerLid();
        this.correlator = req.correlator;
        // The sender's reference id becomes the recipient's reference id, so a response can be
        // matched to its request.
        this.refId_RecipientOfSender = req.refId_SenderOfRecipient;
       
        // Keeps the request's creation time so rspCreationTimestamp minus reqCreationTimestamp
        // gives the turnaround.
        reqCreationTimestamp = req.reqCreationTimestamp;
        rspCreationTimestamp = System.currentTimeMillis();        
    }
    
    public void setSentByServlet()
    {
    	this.sendingServerLID = Heartbeat.getInstance().getServerLid();
        this.sentByServlet = true;
    }
    
    public boolean isSentByServlet()
    {
    	return this.sentByServlet;
    }
    
    public void setSentByLocalServer()
    {
    	this.sendingServerLID = Heartbeat.getInstance().getServerLid();
    }
    
    /**
     * @return true if the object is a basic Command
     */
    public boolean isCommand()
    {
        return Type.COMMAND == type;
    }
    
    /**
     * @return true if the object is an Ack only
     */
    public boolean isAck()
    {
        return Type.ACK == type;
    }
    
    /**
     * @return true if the object is a response
     */
    public boolean isResponse()
    {
        return Type.RESPONSE == type;
    }
    
    /**
     * @return response containing intermediate status update 
     */
    public boolean isUpdate()
    {
        return Type.UPDATE == type;
    }    

    /**
     * @return the type of object it is
     */
    public Type getType()
    {
        return type;
    }
    
    /**
     * @return the amount of time to wait for the response object to be received
     */
    public abstract long getTimeout();
    
    /**
     * @return the lid of the server which initiated this object
     */
    public long getSendingServerLID()
    {
        return sendingServerLID;
    }
    
    /**
     * @return the TravelerServerInfo object of the server that sent this object
     */
    public TravelerServerInfo getSendingServerInfo()
    {
        return sendingServerInfo;
    }
    
    
    /**
     * @return an identifier to correlate the request and all subsequent responses or acks
     */
    public String getCorrelator()
    {
        // Created on first use and then copied into every response, so the request and its
        // responses share one value.
        if (null == correlator)
        {
            DateFormat dateFormat = new SimpleDateFormat(",yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            this.correlator = this.getClass().getSimpleName() + ":LID=" + Long.toString(sendingServerLID) 
                    + dateFormat.format(new Date()) + ":UID=" + UUID.randomUUID();
        }
        return correlator;
    }
    
    public long getReqCreationTimestamp()
    {
        return reqCreationTimestamp;
    }
    
    public long getRspCreationTimestamp()
    {
        return rspCreationTimestamp;
    }
    
    /**
     * in addition to setting and verifying the remote IP address,
     * verify that the remote socket address matches the known IP
     * address for the server that is suppose to be sending this
     * object.   Also set the travelerserver info object that matches
     * the server lid.
     * @return true if this is an object we will process.
     */
    public boolean verifyAndSetRemoteAddr()
    {
        // Requires setRemoteAddr to have been called first; the address is dereferenced without a
        // null check.
        sendingServerInfo = TravelerServerInfo.findServerByIp(remoteAddr.getHostAddress());
        /*
         * At this point, sendingServerInfo may still be null, for example when:
         *     1. The server is local (set later)
         *     2. The IP address is wrong for the server
         *     3. The IP address changed and cache is not up to date.
         */
        if (null == sendingServerInfo)
        {
        	// look up the sender by its LID
        	if (sendingServerLID != Heartbeat.getInstance().getServerLid() && !isRemote)
        	{
        		sendingServerInfo = TravelerServerInfo.findServerByLid(sendingServerLID);	
        	}
        }
        if (null == sendingServerInfo)
        {
            // fall back to the local server if the object came from the local IP address
            if (remoteAddr.getHostAddress().equals(TravelerServerInfo.getLocalServerInfo().getIp()))
            {
            	if (!isRemote)
            	{
            		sendingServerInfo = TravelerServerInfo.getLocalServerInfo();
            	}
            }
        }
        // The server is valid only when the socket address equals its recorded IP, even if it was
        // found by LID.
        boolean isValid = (null != sendingServerInfo) && remoteAddr.getHostAddress().equals(sendingServerInfo.getIp()); 
        
        // A remote object is always accepted once its temporary record exists, whatever the
        // earlier checks found.
        if (isRemote)
        {
        	// Set to new temporary value
        	sendingServerInfo = TravelerServerInfo.newRemoteServer("remoteHost", remoteAddr.getHostName(), remoteAddr.getHostAddress(), 50125);
        	isValid = (null != sendingServerInfo);
        }
        
        // On SaaS installs the sender's address may not match any server record, so match the
        // sender's host name against the host names of the SaaS servers.
        if ((null == sendingServerInfo) && Configuration.isInstallLotusLive())
        {
            for (TravelerServerInfo tsi : TravelerServerInfo.getSaaSServers())
            {
                if (tsi.getHostname().equalsIgnoreCase(remoteAddr.getHostName()))
                {
                    sendingServerInfo = tsi;
                    // A host name match is accepted without the IP check done above.
                    isValid = true;
                    break;
                }
            }
        }
        if (XLog.isLoggable(Level.FINEST))
        {
            StringBuilder sb = new StringBuilder("NTSServerToServerSerializable: serverLID=");
            sb.append(sendingServerLID);
            if (isValid)
            {
                sb.append(", valid object from ").append(sendingServerInfo.getName());
            }
            else if (null != sendingServerInfo)
            {
                sb.append(", source IP (").append(remoteAddr.getHostAddress()).append(") does not match IP expected for ");
                sb.append(sendingServerInfo.getName());
            }
            else
            {
                sb.append(", unrecognized");
            }
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "NTSServerToServerSerializable", "verifyAndSetRemoteAddr", 218, 0, sb.toString());
            }
        }
        return isValid;
    }
    
    /**
     * Process locally received request from remote server
     */
    public abstract void process();

    /**
     * @param remoteAddr the remoteAddress to set
     */
    public void setRemoteAddr(InetAddress remoteAddr)
    {
        this.remoteAddr = remoteAddr;
    }

    /**
     * @return the remoteAddress
     */
    public InetAddress getRemoteAddr()
    {
        return remoteAddr;
    }

    /**
     * @return the isRemote
     */
    public boolean getIsRemote() 
    {
    	return isRemote;
    }
    
    @Override
    public String toString()
    {
        long currentTime = System.currentTimeMillis();
        boolean isTimeAdded = false;
        StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
        sb.append('(').append(this.type).append("):").append(this.getCorrelator());
        // Only the first nonzero time is printed as a date; later stages show elapsed milliseconds
        // only, and equal stage times are not repeated.
        if (0 < timeSocketReceived)
        {
            sb.append(", timeSocketReceived=").append((currentTime - timeSocketReceived)).append(' ');
            sb.append(getTimeString(timeSocketReceived));
            isTimeAdded = true;
        }
        if (0 < timeWorkStartedWDelQ)
        {
            sb.append(", timeWorkStartedWDelQ=").append((currentTime - timeWorkStartedWDelQ));
            if (!isTimeAdded)
            {
                
                sb.append(' ').append(getTimeString(timeWorkStartedWDelQ));
                isTimeAdded = true;
            }
        }
        if (0 < timeWorkStartedWS && timeWorkStartedWDelQ != timeWorkStartedWS)
        {
            sb.append(", timeWorkStartedWS=").append((currentTime - timeWorkStartedWS));
            if (!isTimeAdded)
            {
                
                sb.append(' ').append(getTimeString(timeWorkStartedWS));
                isTimeAdded = true;
            }
        }
        if (0 < timeWorkStartedWD && timeWorkStartedWS != timeWorkStartedWD)
        {
            sb.append(", timeWorkStartedWD=").append((currentTime - timeWorkStartedWD));
            if (!isTimeAdded)
            {
                
                sb.append(' ').append(getTimeString(timeWorkStartedWD));
                isTimeAdded = true;
            }
        }
        return(sb.toString());
        
    }

}
