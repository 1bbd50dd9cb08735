package com.pelrara.sync.push;

/**
 * This interface implement the option of giving a name to a specific device and keeping the mapping between the userID
 * and the device name
 */
public interface IUserDevice {

    /**
     * Gets the userID attribute of the UserDevice object
     * 
     * @return   The userID value
     */
    String getUserID();

    /**
     * Sets the userID attribute of the UserDevice object
     * 
     * @param userID  The new userID value
     */
    void setUserID(String userID);

    /**
     * Gets the deviceName attribute of the UserDevice object
     * 
     * @return   The deviceName value
     */
    String getDeviceName();

    /**
     * Sets the deviceName attribute of the UserDevice object
     * 
     * @param deviceName  The new deviceName value
     */
    void setDeviceName(String deviceName);

    /**
     * update the name of the user in the User Device table.
     * 
     * @param oldUserName The name of the user now in the table
     * @param newUserName The name to put in its place
     */
    public void updateUserName(String oldUserName, String newUserName);
}
