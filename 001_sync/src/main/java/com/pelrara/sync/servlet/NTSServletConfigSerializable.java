package com.pelrara.sync.servlet;

import com.pelrara.sync.util.Configuration;

import java.net.InetAddress;

/**
 * Connection configuration exchanged between servlet and server, including the server timeout.
 */
public class NTSServletConfigSerializable extends NTSServletSerializableBase
{

	private static final long serialVersionUID = -1330061620970402235L;

    /**
     * Fields are public and sent over the wire; the transient ones are set locally and never sent.
     */
    public String ipAddress = null;
    public int portNumber = -1;
    public transient String hostAddr;
    public transient int portno;
    /**
     * Value is in milliseconds; the constructor raises it to the largest configured request time.
     */
    public long timeout_NTS = Configuration.NTS_SERVLET_DEFAULT_SERVER_TIMEOUT.getLong() * 1000L;

	/**
	 * 
	 * @param _ipAddress IP address of the remote connection
	 * @param _portNumber port number of the remote connection
	 */
	public NTSServletConfigSerializable(String _ipAddress, int _portNumber) 
    {
	    this.ipAddress = _ipAddress;
	    this.portNumber = _portNumber;
	    // Lower bound for the first servlet to server connection.
        this.timeout_NTS = (Configuration.NTS_SERVLET_DEFAULT_SERVER_TIMEOUT.getLong() * 1000L);
        // wait at least as long as the largest request timeout we might see
        timeout_NTS = Math.max(timeout_NTS, Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt() * 1000L);
        // SyncML takes the smaller of the request limit and the session expiry. Example: limits
        // 300 and 1800 give 300000 ms if that is the largest.
        timeout_NTS = Math.max(timeout_NTS, 
                               Math.min(Configuration.NTS_SYNCML_REQUEST_TIME_LIMIT.getInt(), 
                                        Configuration.NTS_SYNCML_SESSION_EXPIRATION.getInt()) * 1000L);
        // Active Sync request time limits
        timeout_NTS = Math.max(timeout_NTS, Configuration.NTS_AS_REQUEST_TIME_LIMIT_APPLE_2X.getInt() * 1000L);
        timeout_NTS = Math.max(timeout_NTS, Configuration.NTS_AS_REQUEST_TIME_LIMIT_APPLE_DEFAULT.getInt() * 1000L);
        timeout_NTS = Math.max(timeout_NTS, Configuration.NTS_AS_REQUEST_TIME_LIMIT_BB_DEFAULT.getInt() * 1000L);
        timeout_NTS = Math.max(timeout_NTS, Configuration.NTS_AS_REQUEST_TIME_LIMIT_DEFAULT.getInt() * 1000L);
        timeout_NTS = Math.max(timeout_NTS, Configuration.NTS_AS_REQUEST_TIME_LIMIT_IBM_MAAS360_DEFAULT.getInt() * 1000L);
        timeout_NTS = Math.max(timeout_NTS, Configuration.NTS_AS_REQUEST_TIME_LIMIT_OUTLOOK_DEFAULT.getInt() * 1000L);
        timeout_NTS = Math.max(timeout_NTS, Configuration.NTS_AS_REQUEST_TIME_LIMIT_WINDOWS_DEFAULT.getInt() * 1000L);
        // Rest API request timeout
        timeout_NTS = Math.max(timeout_NTS, Configuration.NTS_REST_API_REQUEST_TIMEOUT.getLong() * 1000L);
	}
    
	// Record the socket metadata; falls back to the configured host IP address when no address is given.
	public void setHostAddrPort(InetAddress hostInetAddr, int portno)
	{
	    // With a null address the configured host IP is used, so hostAddr is not null unless that
	    // setting is.
	    this.hostAddr = hostInetAddr == null ? Configuration.NTS_HOST_IP_ADDR.getString() : hostInetAddr.getHostAddress();
	    this.portno = portno;
	}
	
	@Override
	public String toString()
	{
	    return("NTSServletConfigSerializable" + " " + " RemoteConnection=" + ipAddress + ":" + portNumber + ", refId_RecipientOfSender=" + refId_RecipientOfSender + ", refId_SenderOfRecipient=" + refId_SenderOfRecipient + ", and timeout_NTS=" + timeout_NTS);
	}
}
