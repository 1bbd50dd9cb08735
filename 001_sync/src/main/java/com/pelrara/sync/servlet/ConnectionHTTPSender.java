/*
 * Sends serializable messages to one remote address and port over a small pool of reusable
 * sockets, limited to a fixed maximum count. sendMessage stamps the message's reference ids and
 * hands a SendMessageRunnable to the thread pool. It then waits, up to a configured timeout, for
 * that runnable to finish. The runnable borrows a holder from getSocketHolder, writes the object,
 * and hands the holder back through returnSocketHolder. Returned holders sit in a pending list
 * until freeSocketHolders, run inside getSocketHolder, checks them and either makes them available
 * again or drops them. Every pool list is guarded by the lock on availableSocketHolders, which is
 * also the monitor that borrowers wait on; shutdown closes all sockets and empties the lists.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.TravelerSocketFactory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/**
 * One instance per address:port pair; the key built by getConnectionHTTPSenderKey identifies it.
 * Sockets are created lazily, so a new or restarted sender holds no sockets until a message needs
 * one.
 */
public class ConnectionHTTPSender
{
    /**
     * The socket holder contains a socket and the ObjectOutputStream associated with it.
     * Important: This class is not thread safe.
     */
    class SocketHolder
    {
        /**
         * Kept only for toString; the socket itself is what carries the connection.
         */
        private final String shAddress;
        
        private final int shPort;
        
        /**
         * Set to true just before each write and cleared only after a successful flush, so a
         * holder whose write failed is still flagged when it is returned, and freeSocketHolders
         * then drops it.
         */
        public boolean isSocketError = false;
        
        public Socket socket = null;
        
        /**
         * Replaced with a new stream each time the holder is checked out by getSocketHolder.
         */
        public ObjectOutputStream oos = null;
        
        SocketHolder(String _address, int _port)
        {
            shAddress = _address;
            shPort = _port;
        }
        
        /**
         * Returns a String describing this object.
         *
         * @return A String describing this object.
         */
        public String toString()
        {
            @java.lang.SuppressWarnings("hiding")
            StringBuilder sb = new StringBuilder(128);
            sb.append("SocketHolder{");
            sb.append("address=").append(shAddress);
            sb.append(", port=").append(shPort);
            sb.append(", socketError=").append(isSocketError);
            sb.append(", socket=").append(socket);
            sb.append(", objectoutputstream=").append(oos);
            sb.append('}');
            
            return sb.toString();
        }
        
    }
    
    /**
     * Every holder that has been created and not yet dropped, whether idle or lent out; its size
     * is compared with maxSocketHolderCount to decide whether a new socket may be created. Guarded
     * by the lock on availableSocketHolders.
     */
    final List<SocketHolder> allSocketHolders = new ArrayList<SocketHolder>();
    
    /**
     * Idle holders ready to lend, taken from the front. Its monitor is also what getSocketHolder
     * waits on when the pool is at its maximum and nothing is idle.
     */
    private final List<SocketHolder> availableSocketHolders = new ArrayList<SocketHolder>();
    
    /**
     * Holders handed back by senders and not yet checked. It has its own lock, so
     * returnSocketHolder can queue a holder without entering the pool lock while another thread is
     * creating a socket or doing an SSL handshake under it.
     */
    private final List<SocketHolder> socketHoldersToBeFreed = new ArrayList<SocketHolder>();
    
    final int port;
    
    private final String address;
    
    private final int maxSocketHolderCount;
    
    /**
     * Learned from the first message that carries a non-null value, and then copied into later
     * messages that lack one; see updateReferenceIds.
     */
    private String refId_RecipientOfSender = null;
    
    /**
     * The "address:port" key of this sender, written into every outgoing message. A null address
     * gives "null" followed by the port.
     */
    private final String refId_SenderOfRecipient;
    
    /**
     * Read without a lock by getSocketHolder, returnSocketHolder and the send loop so that they
     * stop promptly once shutdown has set it.
     */
    boolean bShutdown = false;
    
    /**
     * Built once from the first SSL socket's supported protocols and then reused for every later
     * SSL socket of this sender.
     */
    private String[] arrEnabledProtocols = null;
    
    ConnectionHTTPSender(String _address, int _port, int _maxSocketHolderCount)
    {
        address = _address;
        port = _port;
        maxSocketHolderCount = _maxSocketHolderCount;
        refId_SenderOfRecipient = getConnectionHTTPSenderKey(address, port);
    }
    
    /**
     * Clears the flag only. The lists that shutdown emptied are refilled lazily by getSocketHolder
     * when the next message is sent.
     */
    public void startup()
    {
        // Reset the shutdown flag.
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionHTTPSender", "startup", 117, 0, address, port);
        bShutdown = false;
        
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionHTTPSender", "startup", 119, 0, address, port);
    }
    
    @java.lang.SuppressWarnings({"synthetic-access","static-access","unchecked"})
    public void shutdown()
    {
        // Stays -1 in the log only if the method returns early; otherwise it records how many
        // holders were closed.
        int count = -1;
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionHTTPSender", "shutdown", 124, 0, address, port);
        
        // Check and set under one lock, so when several threads call shutdown only the first one
        // closes the sockets.
        synchronized (this)
        {
            if (bShutdown)
            {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionHTTPSender", "shutdown", 131, 0, address, port, "already shutdown");
                return;
            }
            bShutdown = true;
        }
        
        // Wakes every borrower blocked in availableSocketHolders.wait(); their loop condition then
        // sees bShutdown and they leave with no holder.
        synchronized (availableSocketHolders)
        {
            // Notify any threads waiting so that they pick up the flag.
            availableSocketHolders.notifyAll();
        }
        
        // Close the sockets.
        synchronized (availableSocketHolders)
        {
            count = allSocketHolders.size();
            for (SocketHolder sh : allSocketHolders)
            {
                if (null != sh.socket)
                {
                    // SSL sockets skip the half-close calls and are only closed; plain sockets
                    // have both directions shut down first, with any error ignored.
                    if (sh.socket instanceof SSLSocket)
                    {
                        // do nothing
                    } else
                    {
                        // Shutdown (disallow further input/output).
                        try { sh.socket.shutdownInput(); } catch (IOException ioe) {}
                        try { sh.socket.shutdownOutput(); } catch (IOException ioe) {}
                    }
                    try { sh.socket.close(); } catch (IOException ioe) {}
                }
            }
            // Emptying both lists means holders still lent out are never reused; when they come
            // back, returnSocketHolder discards them because bShutdown is set.
            allSocketHolders.clear();
            availableSocketHolders.clear();
        }
        
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionHTTPSender", "shutdown", 193, 0, address, port, count);
    }
    
    /**
     * Blocks until the background send finishes or the timeout passes, whichever comes first. For
     * example, a timeout setting of 30 gives a 30000 ms wait. If the wait times out or is
     * interrupted, the result is whatever isSuccess holds at that moment, so a send that completes
     * later is still reported as false.
     */
    @java.lang.SuppressWarnings("hiding")
    public boolean sendMessage(NTSServletSerializableBase msg, boolean isUseOnlyExistingSockets)
    {
        // Done on the caller's thread, before the hand-off, so the message already carries its ids
        // when the pool thread serializes it.
        updateReferenceIds(msg);
        
        // Send the message on a separate thread.
        final SendMessageRunnable smr = new SendMessageRunnable(this, msg, isUseOnlyExistingSockets);
        
        // Pass through the logging context.
        UserLoggingContext loggingContext = XLog.getLoggingContextCopy();
        // With no logging context the task runs with a null user id and the identifier "SYSADMIN";
        // the task name carries the key that updateReferenceIds just set.
        ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_IST, null != loggingContext ? loggingContext.getUserId() : null, null == loggingContext ? "SYSADMIN" : loggingContext.getIdentifier(), "Send to " + msg.refId_SenderOfRecipient, null, false, smr, null, null);
        
        // Wait for the send to finish so the caller knows whether the message was sent.
        synchronized (smr)
        {
            // The check and the wait happen under the same lock the runnable uses for notifyAll.
            // If the runnable finishes first, the wait is skipped. If it finishes later, its
            // notification cannot arrive between the check and the wait, so it cannot be missed.
            if (!smr.isFinished())
            {
                try
                {
                    // Wait only as long as Configuration.NTS_SERVER_SEND_TIMEOUT.
                    smr.wait(Configuration.NTS_SERVER_SEND_TIMEOUT.getLong() * 1000l);
                } catch (InterruptedException ie) {}
            }
        }
        
        // Also reached after a timeout or an interrupt, so false covers both "failed" and "not
        // finished yet".
        return smr.isSuccess();
    }
    
    /**
     * A null message is ignored. The sender key always overwrites the message's
     * refId_SenderOfRecipient. The recipient id flows in both directions: the first non-null id
     * seen on a message is stored, and stored ids fill messages that have none. A message with its
     * own id keeps it and does not replace the stored one.
     */
    public void updateReferenceIds(NTSServletSerializableBase msg)
    {
        if (null == msg)
        {
            return;
        }
        
        msg.refId_SenderOfRecipient = refId_SenderOfRecipient;
        if (null == refId_RecipientOfSender)
        {
            refId_RecipientOfSender = msg.refId_RecipientOfSender;
        } else if (null == msg.refId_RecipientOfSender)
        {
            msg.refId_RecipientOfSender = refId_RecipientOfSender;
        }
    }
    
    /**
     * Gets a valid socket holder, creating a new socket if allowed or waiting for one to be returned.
     * Returns null if no socket holder could be obtained.
     */
    @java.lang.SuppressWarnings({"synthetic-access","static-access"})
    SocketHolder getSocketHolder(boolean isUseOnlyExistingSockets)
    throws SSLException
    {
        // Unlocked fast path; the loop below checks the flag again under the lock.
        if (bShutdown)
        {
            // Do not get the lock if this has been shutdown.
            return null;
        }
        
        SocketHolder sh = null;
        long timeStart = System.currentTimeMillis();
        int countSocketsTried = 0;
        try
        {
            // Stays true until a holder is successfully handed out. The inner finally uses it to
            // remove every holder taken off the available list but judged unusable from
            // allSocketHolders, which frees a slot for a new socket.
            boolean bRemoveAndClose = true;
            try
            {
                synchronized (availableSocketHolders)
                {
                    while (!bShutdown)
                    {
                        // Runs while this thread already holds the availableSocketHolders lock, so
                        // returned holders become visible here. It nests the
                        // socketHoldersToBeFreed lock inside the pool lock, while
                        // returnSocketHolder takes the two locks one after the other, never
                        // nested.
                        freeSocketHolders();
                        
                        if (availableSocketHolders.isEmpty() && allSocketHolders.size() < maxSocketHolderCount)
                        {
                            // In existing-only mode the pool is never grown: with nothing idle and
                            // room for more, the method leaves the loop and returns null.
                            if (isUseOnlyExistingSockets)
                            {
                                if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                                {
                                    if (XLog.isLoggable(XLog.INFO))
                                        XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 301, 0, "isUseOnlyExistingSockets=true causing break");
                                }
                                break;
                            } else if (MainTaskUtil.runningJunit && 0 == port)
                            {
                                // Junit with port zero: do not create a socket.
                                if (XLog.isLoggable(XLog.FINEST))
                                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 308, 0, "Junit port zero to avoid network delays when we don't need a real socket, so do not try to create a socket");
                                break;
                            }
                            
                            if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                            {
                                if (XLog.isLoggable(XLog.INFO))
                                    XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 316, 0, allSocketHolders.size() + "/" + maxSocketHolderCount + " sockets exist, so create a new one");
                            }
                            
                            
                            // Create a socket.
                            SocketHolder shLocal;
                            // A null address means the local host.
                            if (null == address) // loopback address
                            {
                                shLocal = new SocketHolder("localhost", port);
                                shLocal.socket = TravelerSocketFactory.getInstance(Configuration.NTS_SSL.getBoolean()).createClientSocket("localhost", port);
                            } else
                            {
                                shLocal = new SocketHolder(address, port);
                                shLocal.socket = TravelerSocketFactory.getInstance(Configuration.NTS_SSL.getBoolean()).createClientSocket(address, port);
                            }
                            
                            // A null socket from the factory ends the loop, so the caller gets
                            // null and may try again on its next attempt.
                            if (null == shLocal.socket)
                            {
                                // couldn't create one. try another time
                                break;
                            } else
                            {
                                shLocal.socket.setTcpNoDelay(true); // send small writes immediately instead of buffering them
                                // The new holder joins both lists, and the code below takes it
                                // straight back off the available list in this same pass.
                                allSocketHolders.add(shLocal);
                                availableSocketHolders.add(shLocal);
                                
                                if (shLocal.socket instanceof SSLSocket)
                                {
                                    SSLSocket sslSocket = (SSLSocket)shLocal.socket;
                                    // Drops every protocol whose name starts with "ssl", ignoring
                                    // case. For example, supported {SSLv3, TLSv1.2, TLSv1.3}
                                    // becomes enabled {TLSv1.2, TLSv1.3}.
                                    if (null == arrEnabledProtocols)
                                    {
                                        // Enable only the supported protocols that are not SSL.
                                        List<String> listEnabledProtocols = new ArrayList<String>();
                                        String[] sp = sslSocket.getSupportedProtocols();
                                        String sLC;
                                        for (String s : sp)
                                        {
                                            sLC = s.toLowerCase(Locale.ENGLISH);
                                            boolean b = !sLC.startsWith("ssl");
                                            if (b)
                                            {
                                                listEnabledProtocols.add(s);
                                            }
                                        }
                                        arrEnabledProtocols =
                                                listEnabledProtocols.toArray(new String[listEnabledProtocols.size()]);
                                    }
                                    sslSocket.setEnabledProtocols(arrEnabledProtocols);
                                    
                                    // Perform the handshake now.
                                    if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                                    {
                                        if (XLog.isLoggable(XLog.INFO))
                                            XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 371, 0, "Starting SSL handshake for socket " + sslSocket);
                                    } else
                                    {
                                        if (XLog.isLoggable(XLog.FINEST))
                                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 375, 0, "Starting SSL handshake for socket " + sslSocket);
                                    }
                                    // Forces the handshake now, while the socket is being created,
                                    // so that a protocol or certificate mismatch surfaces as an
                                    // SSLException here rather than on the first write.
                                    sslSocket.startHandshake();
                                    if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                                    {
                                        if (XLog.isLoggable(XLog.INFO))
                                            XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 382, 0, "SSL handshake completed.  Socket " + sslSocket + " SSL session is " + sslSocket.getSession() + " with protocol " + (null == sslSocket.getSession() ? "null" : sslSocket.getSession().getProtocol()));
                                    } else
                                    {
                                        if (XLog.isLoggable(XLog.FINEST))
                                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 388, 0, "SSL handshake completed.  Socket " + sslSocket + " SSL session is " + sslSocket.getSession() + " with protocol " + (null == sslSocket.getSession() ? "null" : sslSocket.getSession().getProtocol()));
                                    }
                                }
                            }
                        } else if (availableSocketHolders.isEmpty())
                        {
                            if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                            {
                                if (XLog.isLoggable(XLog.INFO))
                                    XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 399, 0, maxSocketHolderCount + " sockets exist, wait for an existing one");
                            }
                            
                            
                            // All of the socket holders have been obtained, so wait for one.
                            availableSocketHolders.wait();
                        }
                        
                        // Reached after creating a socket, after waking, or when holders were
                        // already idle; it takes from the front of the list. A holder that fails a
                        // check is dropped, and the loop tries the next one or creates a
                        // replacement.
                        if (!bShutdown && !availableSocketHolders.isEmpty())
                        {
                            try
                            {
                                // Go through the holders looking for the first valid socket.
                                sh = availableSocketHolders.remove(0);
                                countSocketsTried++;
                                if (sh.isSocketError || null == sh.socket || sh.socket.isClosed() || !sh.socket.isConnected() || !sh.socket.isBound() || sh.socket.isOutputShutdown() || sh.socket.isInputShutdown())
                                {
                                    if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                                    {
                                        if (XLog.isLoggable(XLog.INFO))
                                            XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 418, 0, "Socket is invalid, so ignore it: " + sh);
                                    } else
                                    {
                                        if (XLog.isLoggable(XLog.FINEST))
                                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 422, 0, "Socket is invalid, so ignore it: " + sh);
                                    }
                                    
                                } else
                                {
                                    // create the ObjectOutputStream
                                    try
                                    {
                                        // The ObjectOutputStream constructor writes a
                                        // serialization stream header, so each checkout starts a
                                        // fresh stream on the reused socket.
                                        sh.oos = new ObjectOutputStream(sh.socket.getOutputStream());
                                        
                                        if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                                        {
                                            if (XLog.isLoggable(XLog.INFO))
                                                XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 438, 0, "got socket holder " + sh + " leaving " + availableSocketHolders.size() + " socket holders available");
                                        }
                                        bRemoveAndClose = false;
                                        break;
                                    } catch (SSLException ssle)
                                    {
                                        // Rethrown so the outer handler can report the SSL
                                        // problem. The finally below still removes the holder,
                                        // because bRemoveAndClose is true.
                                        throw ssle;
                                    } catch (Exception e)
                                    {
                                        if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                                        {
                                            if (XLog.isLoggable(XLog.INFO))
                                                XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 452, 0, "Socket is invalid b/c ObjectOutputStream could not be obtained, so ignore it: " + sh, e);
                                        } else
                                        {
                                            if (XLog.isLoggable(XLog.FINEST))
                                                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 457, 0, "Socket is invalid b/c ObjectOutputStream could not be obtained, so ignore it: " + sh, e);
                                        }
                                        
                                    }
                                }
                            } finally
                            {
                                // Removes the holder from tracking only; its socket is not closed
                                // here.
                                if (bRemoveAndClose)
                                {
                                    allSocketHolders.remove(sh);
                                    sh = null;
                                }
                            }
                        }
                    }
                    
                    // Lets other waiting borrowers re-examine the lists after this thread's
                    // changes, for example after it grew the pool.
                    if (!bShutdown)
                    {
                        availableSocketHolders.notifyAll();
                    }
                }
                
            } catch (InterruptedException ie)
            {
                // Return whatever socket holder was obtained.
            } catch (SSLException ssle)
            {
                // An SSLException caused by a SocketException counts as a connection failure: it
                // is logged and the method returns null, so the caller's retry loop goes on. Any
                // other SSLException is rethrown, which ends the caller's retries.
                if (null != ssle.getCause() && ssle.getCause() instanceof SocketException)
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 491, 0, "Unable to get a socket connection to address " + address + " on port " + port, ssle);
                } else
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 495, 0, MsgResource.getMessage("NTS_SSL_EXCEPTION_OUT", address), ssle);
                    
                    // Looks for a configured server with this IP so the error can name it and
                    // state the local SSL setting. With a null address no entry matches.
                    for (Object server : TravelerServerInfo.getServers())
                    {
                        TravelerServerInfo tsi = (TravelerServerInfo) server;
                        if (tsi.getIp().equals(address))
                        {
                            String msgKey = Configuration.NTS_SSL.getBoolean() ? "NTS_SSL_LOCAL_IS_SSL" : "NTS_SSL_LOCAL_IS_NOT_SSL";
                            if (XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 502, 0, MsgResource.getMessage(msgKey));
                            if (XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 503, 0, MsgResource.getMessage("NTS_SSL_REMOTE_SERVER_INCOMPATIBLE", tsi.getName()));
                            break;
                        }
                    }
                    
                    throw ssle;
                }
            } catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 512, 0, "Unable to get a socket connection to address " + address + " on port " + port, e);
            }
        } finally
        {
            if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
            {
                if (XLog.isLoggable(XLog.INFO))
                    XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 518, 0, "Address="+address+", Port="+port+", SocketHolder="+sh+", Number of sockets tried="+countSocketsTried+", Use only existing sockets="+isUseOnlyExistingSockets+", Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms");
            } else
            {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionHTTPSender", "getSocketHolder", 524, 0, "Address="+address, "Port="+port, "SocketHolder="+sh, "Number of sockets tried="+countSocketsTried, "Use only existing sockets="+isUseOnlyExistingSockets, "Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms");
            }
        }
        
        return sh;
    }
    
    /**
     * Only queues the holder; its validity is checked later by freeSocketHolders, which runs in
     * the next getSocketHolder pass. A null argument is accepted and skipped there.
     */
    @java.lang.SuppressWarnings({"synthetic-access","static-access"})
    void returnSocketHolder(SocketHolder sh)
    {
        if (bShutdown)
        {
            // Nothing to return once shut down.
            return;
        }
        
        synchronized (socketHoldersToBeFreed)
        {
            socketHoldersToBeFreed.add(sh);
        }
        
        synchronized (availableSocketHolders)
        {
            // Wake up the next thread that is waiting for a socket holder.
            availableSocketHolders.notify();
        }
    }
    
    @java.lang.SuppressWarnings("synthetic-access")
    private void freeSocketHolders()
    {
        // Copy to a temp list and empty the shared list while this thread holds its lock.
        List<SocketHolder> socketHoldersToBeFreedTemp = new ArrayList<SocketHolder>();
        // Moves the pending holders to a local list and releases this lock before the pool lock is
        // taken, so returnSocketHolder is blocked only briefly.
        synchronized (socketHoldersToBeFreed)
        {
            if (socketHoldersToBeFreed.isEmpty())
            {
                return;
            }
            socketHoldersToBeFreedTemp.addAll(socketHoldersToBeFreed);
            socketHoldersToBeFreed.clear();
        }
        
        // Return the socket to the available list only if the socket is still valid.
        synchronized (availableSocketHolders)
        {
            if (!socketHoldersToBeFreedTemp.isEmpty())
            {
                for (SocketHolder sh : socketHoldersToBeFreedTemp)
                {
                    if (null == sh)
                    {
                        if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                        {
                            if (XLog.isLoggable(XLog.INFO))
                                XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "freeSocketHolders", 597, 0, "Address="+address+", Port="+port+", sh="+sh+".  Null not added back to the available queue.");
                        }
                    } else if (!sh.isSocketError && null != sh.socket && !sh.socket.isClosed() && sh.socket.isConnected() && sh.socket.isBound() && !sh.socket.isOutputShutdown() && !sh.socket.isInputShutdown())
                    {
                        // The socket is not bad and it is still open, so add it back to the queue.
                        availableSocketHolders.add(sh);
                        if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                        {
                            if (XLog.isLoggable(XLog.INFO))
                                XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "freeSocketHolders", 621, 0, "Address="+address+", Port="+port+", sh="+sh+".  Valid socket added back to the available queue.");
                        }
                    } else
                    {
                        // Dropping an invalid holder lowers allSocketHolders.size(), so a later
                        // getSocketHolder may create a replacement socket.
                        allSocketHolders.remove(sh);
                        if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                        {
                            if (XLog.isLoggable(XLog.INFO))
                                XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender", "freeSocketHolders", 611, 0, "Address="+address+", Port="+port+", sh="+sh+".  Invalid socket not added back to the available queue.");
                        }
                    }
                }
                
                
                // Wake up the next thread that is waiting for a socket holder.
                if (1 == socketHoldersToBeFreedTemp.size())
                {
                    availableSocketHolders.notify();
                } else
                {
                    availableSocketHolders.notifyAll();
                }
            }
        }
    }
    
    public String getRefId_RecipientOfSender()
    {
        return refId_RecipientOfSender;
    }
    
    /**
     * Overrides the id learned by updateReferenceIds; later messages without an id get this value.
     */
    public void setRefId_RecipientOfSender(String _refIdRecipientOfSender)
    {
        refId_RecipientOfSender = _refIdRecipientOfSender;
    }
    
    public boolean isShutdown()
    {
        return bShutdown;
    }
    
    public String getConnectionHTTPSenderKey()
    {
        return getConnectionHTTPSenderKey(address, port);
    }
    
    /**
     *
     * @param address IP or localhost
     * @param port port number
     * @return Key for the connection.  Format is "address:port"
     */
    public static String getConnectionHTTPSenderKey(String address, int port)
    {
        @java.lang.SuppressWarnings("hiding")
        StringBuilder sb = new StringBuilder(100);
        sb.append(address).append(':').append(port);
        return sb.toString();
    }
    
    @Override
    public String toString()
    {
        @java.lang.SuppressWarnings("hiding")
        StringBuilder sb = new StringBuilder(256);
        sb.append("ConnectionHTTPSender={");
        sb.append("address=").append(address).append(':').append(port);
        sb.append(", refId_RecipientOfSender=").append(refId_RecipientOfSender);
        sb.append(", maxSocketHolderCount=").append(maxSocketHolderCount);
        sb.append(", shutdown=").append(bShutdown);
        sb.append(", allSocketHolders.size=").append(allSocketHolders.size());
        sb.append(", availableSocketHolders.size=").append(availableSocketHolders.size());
        sb.append('}');
        
        return sb.toString();
    }
    
    /**
     * Carries one message from sendMessage to a pool thread. sendMessage reads isFinished and
     * isSuccess after waiting on this object's monitor.
     */
    final class SendMessageRunnable
    implements Runnable
    {
        /**
         * Passed to ConnectionManager when a failure should close this whole sender.
         */
        private final ConnectionHTTPSender connectionHTTSender;
        
        private final NTSServletSerializableBase msg;
        
        private final boolean isUseOnlyExistingSockets;
        
        private boolean isFinished = false;
        
        private boolean isSuccess = false;
        
        SendMessageRunnable(ConnectionHTTPSender _connectionHTTSender, NTSServletSerializableBase _msg, boolean _isUseOnlyExistingSockets)
        {
            connectionHTTSender = _connectionHTTSender;
            msg = _msg;
            isUseOnlyExistingSockets = _isUseOnlyExistingSockets;
        }
        
        public boolean isFinished()
        {
            return isFinished;
        }
        
        public boolean isSuccess()
        {
            return isSuccess;
        }
        
        /**
         * Performs the thread's action.
         */
        @java.lang.SuppressWarnings("synthetic-access")
        public void run()
        {
            try
            {
                // Allows one attempt per holder that exists now, plus the configured number of
                // new-socket retries when creating sockets is allowed. For example, 3 holders and
                // 2 retries give 5 attempts. In existing-only mode with no holders, the count is
                // 0: no attempt is made, and the block after the loop closes the sender.
                int count = allSocketHolders.size() + (isUseOnlyExistingSockets ? 0 : Configuration.NTS_SYNCML_SERVLET_SOCKETS_RETRIES_NEW.getInt());
                SocketHolder sh;
                for (int i=0; i<count && !bShutdown; i++)
                {
                    try
                    {
                        // Use this connection.
                        sh = getSocketHolder(isUseOnlyExistingSockets);
                        // Outside the JUnit port-0 case, a null holder just uses up one attempt;
                        // the loop moves on with no delay.
                        if (null == sh)
                        {
                            if (MainTaskUtil.runningJunit && 0 == port)
                            {
                                // Use junit code by pretending the message was written.
                                isSuccess = true;
                                break;
                            }
                        } else
                        {
                            sh.isSocketError = true;
                            try
                            {
                                // Add the Socket when the thread is going to start using it and write to it.
                                ConnectionManager.getInstance().enqueueSocketHolder(sh);
                                
                                // Only write to the ObjectOutputStream
                                sh.oos.writeObject(msg); // BLOCK HERE waiting for the write to finish
                                sh.oos.flush();
                                
                                // Reached only after writeObject and flush both returned, so any
                                // failure leaves the holder flagged for freeSocketHolders to drop.
                                sh.isSocketError = false;
                                if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                                    if (XLog.isLoggable(XLog.INFO))
                                        XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender$SendMessageRunnable", "run", 746, 0, ""+sh.socket.getLocalPort()+": successfully wrote "+msg);
                                isSuccess = true;
                                break;
                            } catch (SSLException ssle)
                            {
                                // An SSL failure while writing closes the whole sender, unless it
                                // is already shut down. The loop has no break here, so it
                                // continues only while bShutdown stays false.
                                if (!bShutdown)
                                {
                                    ConnectionManager.getInstance().closeConnectionHTTPSender(connectionHTTSender);
                                }
                                if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                                    if (XLog.isLoggable(XLog.INFO))
                                        XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender$SendMessageRunnable", "run", 761, 0, ""+sh.socket.getLocalPort()+": close the SocketHolder and return false b/c of "+ssle+" writing "+msg);
                            } catch (IOException ioe)
                            {
                                if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                                {
                                    if (XLog.isLoggable(XLog.INFO))
                                        XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender$SendMessageRunnable", "run", 769, 0, ""+sh.socket.getLocalPort()+": close the SocketHolder and try again b/c of "+ioe+" writing "+msg, ioe);
                                } else
                                {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionHTTPSender$SendMessageRunnable", "run", 774, 0, ""+sh.socket.getLocalPort()+": close the SocketHolder and try again b/c of "+ioe+" writing "+msg, ioe);
                                }
                            } finally
                            {
                                // Runs on success and on failure, so each borrowed holder goes
                                // back through returnSocketHolder; whether it is reused is decided
                                // by its isSocketError flag.
                                ConnectionManager.getInstance().removeSocketHolder(sh);
                                returnSocketHolder(sh);
                            }
                        }
                    } catch (SSLException ssle)
                    {
                        // No socket holder could be obtained because of an SSL problem, so stop trying.
                        break;
                    }
                }
                // Closing the sender after every attempt has failed happens only if no shutdown is
                // under way.
                if (!isSuccess && !bShutdown)
                {
                    // None of the attempts succeeded, so close this sender.
                    ConnectionManager.getInstance().closeConnectionHTTPSender(connectionHTTSender);
                    if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                        if (XLog.isLoggable(XLog.INFO))
                            XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionHTTPSender$SendMessageRunnable", "run", 804, 0, "With isUseOnlyExistingSockets="+isUseOnlyExistingSockets+", "+count+" attempts failed in writing "+msg);
                }
            } finally
            {
                // In a finally, so a runtime exception in the loop still releases the waiting
                // caller. The flag is set before notifyAll under this object's lock, which pairs
                // with the check-and-wait in sendMessage.
                isFinished = true;
                
                synchronized (this)
                {
                    notifyAll();
                }
            }
        }
        
        /**
         * Returns a string representation of the object. In general, the <code>toString</code> method returns a string that
         * "textually represents" this object. The result should be a concise but informative representation that is easy for a
         * person to read. It is recommended that all subclasses override this method.
         *
         * @return The string representation of this <code>Runnable</code>.
         */
        public String toString()
        {
            return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
        }
    }
}
