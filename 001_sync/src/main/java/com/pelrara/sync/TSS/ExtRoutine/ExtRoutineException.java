/*
 * Checked exception for external routine calls that can keep the exception that caused it, read
 * back through getChild.
 */
package com.pelrara.sync.TSS.ExtRoutine;

/** 
 * Exception class used during communication with external routine.
 */
public class ExtRoutineException extends Exception {
    
    private static final long serialVersionUID = 7618663904944970013L;
    private Exception m_chain = null;

    public ExtRoutineException() { }
    
    public ExtRoutineException(String s) {
        super(s);
    }

    /**
     * The message is the cause's toString(), and the cause is kept in m_chain.
     */
    public ExtRoutineException(Exception e) {
        super(e.toString());
        m_chain = e;
    }
    
    public ExtRoutineException(String s, Exception e) {
        super(s);
        m_chain = e;
    }
    
    public Exception getChild() {
        return m_chain;
    }
}
