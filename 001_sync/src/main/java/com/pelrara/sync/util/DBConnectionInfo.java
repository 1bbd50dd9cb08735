/*
 * Holds the settings needed to open database connections: primary and secondary URLs, user,
 * password, a site number and a primary-server flag. Callers fill it through the setters and then
 * call checkValidity, which sets isValid when the required fields are present.
 * dumpConnectionInformation writes every field to the FINE log with the password masked.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

public final class DBConnectionInfo {
    private String primaryDBConnectionURL = null;
    private String secondaryDBConnectionURL = null;
    private String dbUser = null;
    private String dbPassword = null;
    /**
     * Site number; stays 1 unless setSite is called.
     */
    private int currentSite = 1;
    /**
     * Stored as a short and only passed through by this class; neither checkValidity nor the
     * getters interpret its value.
     */
    private short usePrimaryServer = 1;
    /**
     * Stays false until checkValidity finds the required fields or setIsValid is called.
     */
    private boolean isValid = false;

    public DBConnectionInfo() {
    }

    public void setPrimaryDBConnectionURL(String primaryDBURL) {
        this.primaryDBConnectionURL = primaryDBURL;
    }

    public void setSecondaryDBConnectionURL(String secondaryDBURL) {
        this.secondaryDBConnectionURL = secondaryDBURL;
    }

    public void setDBUser(String user) {
        this.dbUser = user;
    }

    public void setSite(int site) {
        this.currentSite = site;
    }

    public void setDBPassword(String pw) {
        this.dbPassword = pw;
    }

    public void setUsePrimaryConnection(short usePrimary) {
        this.usePrimaryServer = usePrimary;
    }

    public void setIsValid(boolean valid) {
        this.isValid = valid;
    }

    /**
     * Can only turn isValid on, never off: an object that passed once stays valid even if a field
     * is later cleared, and a failing check keeps whatever state it had. The secondary URL counts
     * only when checkSecondaryURL is true, so with false a null secondary URL still passes, while
     * an empty password fails either way.
     */
    public void checkValidity(boolean checkSecondaryURL) {
        if (null != this.primaryDBConnectionURL && !this.primaryDBConnectionURL.isEmpty() && null != this.dbUser && !this.dbUser.isEmpty() && null != this.dbPassword && !this.dbPassword.isEmpty() && (!checkSecondaryURL || null != this.secondaryDBConnectionURL && !this.secondaryDBConnectionURL.isEmpty())) {
            this.isValid = true;
        }

    }

    public String getPrimaryDBConnectionURL() {
        return this.primaryDBConnectionURL;
    }

    public String getSecondaryDBConnectionURL() {
        return this.secondaryDBConnectionURL;
    }

    public String getDBUser() {
        return this.dbUser;
    }

    public String getDBPassword() {
        return this.dbPassword;
    }

    public int getSite() {
        return this.currentSite;
    }

    public short getUsePrimaryServer() {
        return this.usePrimaryServer;
    }

    public boolean isValid() {
        return this.isValid;
    }

    public void dumpConnectionInformation() {
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.util", "DBConnectionInfo", "dumpConnectionInformation", 143, 0, "Dump Database Connection Information");
        }

        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.util", "DBConnectionInfo", "dumpConnectionInformation", 144, 0, "PrimaryDBConnectionURL=" + this.primaryDBConnectionURL);
        }

        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.util", "DBConnectionInfo", "dumpConnectionInformation", 145, 0, "SecondaryDBConnectionURL=" + this.secondaryDBConnectionURL);
        }

        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.util", "DBConnectionInfo", "dumpConnectionInformation", 146, 0, "DBUser=" + this.dbUser);
        }

        if (XLog.isLoggable(XLog.FINE)) {
            // Any non-null password, even an empty one, prints as asterisks, so the log shows only
            // whether one was set.
            String showPassword = null == this.dbPassword ? "null" : "*********";
            XLog.zIMPLfine("com.pelrara.sync.util", "DBConnectionInfo", "dumpConnectionInformation", 147, 0, "DBPassword=" + showPassword);
        }

        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.util", "DBConnectionInfo", "dumpConnectionInformation", 148, 0, "site=" + this.currentSite);
        }

        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.util", "DBConnectionInfo", "dumpConnectionInformation", 149, 0, "Use DB Server=" + this.usePrimaryServer);
        }

    }
}
