package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.ObserverManager;
import com.pelrara.sync.util.SessionInfo;

/**
 * Base for managers that pass ActionObjects on; subclasses decide how sendAction delivers them.
 */
public abstract class ActionMgr {
    // SessionInfo communicated, sessionInfo looked up for future use
    // AND received possibly from the HTTP protocol.
    protected SessionInfo m_session = null;

    public static final int ACCESS_ERROR = 1001;
    public static final int ACCESS_OK = 1000;

    // This is the byte length of the data written for a given Action...
    private int m_byteCount;

    public ActionMgr() {
        m_actionProcessor = new ObserverManager();
    }

    protected ObserverManager m_actionProcessor = null;

    /**
     * Unwraps the view and sends its underlying ActionObject, so both add overloads end in
     * sendAction.
     */
    public void add(ActionView AV) {
        add(AV.getActionObject());
    }

    final public SessionInfo getSession() {
        return m_session;
    }

    final public void setSession(SessionInfo session) {
        m_session = session;
    }

    abstract public int sendAction(ActionObject AO);

    /**
     * Same as setSession; kept as a separate entry point for login.
     */
    final public void setLoginInfo(SessionInfo sinfo) {
        setSession(sinfo);
    }

    /**
     * The ACCESS_OK or ACCESS_ERROR result of sendAction is dropped here.
     */
    public void add(ActionObject AO) {
        sendAction(AO);
    }

    public void setNumberOfBytesWritten(int byteCount) {
        m_byteCount = byteCount;
    }

    public int getNumberOfBytesWritten() {
        return m_byteCount;
    }

    static protected final int HTTP_VERSION_3 = 3;

}
