package com.pelrara.sync.logging;

import java.util.logging.Level;

/**
 * Container class for user logging meta-data, like the user id, identifier and
 * label.
 */
public class UserLoggingContext {
    /**
     * A -1 override level means no override is in effect.
     */
    static final int OVERRIDE_NOT_SET = -1;
    private String userId;
    private String identifier;
    private String label;
    private int overrideLogLevel = OVERRIDE_NOT_SET;

    /**
     * Don't allow external creation of this class.
     */
    UserLoggingContext() {
        // Starts with the same state as a cleared context, including the override level taken from
        // the "*system" user context.
        clear();
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId
     *            the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier
     *            the identifier to set
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label
     *            the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the overrideLogLevel
     */
    public int getOverrideLogLevel() {
        return overrideLogLevel;
    }

    /**
     * @param overrideLogLevel the int value of the override log level to set
     */
    public void setOverrideLogLevel(int overrideLogLevel) {
        this.overrideLogLevel = overrideLogLevel;
    }

    /**
     * Use this method to fill this context object with data from another object
     * of the same type.
     * @param ulc the context to copy from
     */
    public void setAll(UserLoggingContext ulc) {
        // Copies field by field, so this object stays a separate instance from ulc.
        userId = ulc.userId;
        identifier = ulc.identifier;
        label = ulc.label;
        overrideLogLevel = ulc.overrideLogLevel;
    }

    /**
     * Clears all meta-information associated with the user. The override log level is
     * reset to the level of the "*system" user context, or OVERRIDE_NOT_SET if there is none.
     */
    public final void clear() {
        userId = null;
        identifier = null;
        label = null;
        Level override = null;
        // The "*system" context is only looked up after XLog is initialised. Before that, clear()
        // always sets OVERRIDE_NOT_SET.
        if (XLog.isInitialized()) {
            XLogUserContext xluc = XLogManager.getInstance().getUserContext("*system");
            if (null != xluc) {
                override = xluc.level;
            }
        }
        // Stores the Level as its int value. For example, Level.FINE is stored as 500.
        overrideLogLevel = (null == override) ? OVERRIDE_NOT_SET : override.intValue();
    }
} // class UserLoggingContext
