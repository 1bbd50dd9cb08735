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
     * @param devName The name of the device
     * @param devIDToReplace The name we want to add to the table
     * @param suggestedCastName The suggested name to use if there is a need to generation unique users.
     */
    public void updateUserName(String devName, String devIDToReplace, String suggestedCastName);
}
