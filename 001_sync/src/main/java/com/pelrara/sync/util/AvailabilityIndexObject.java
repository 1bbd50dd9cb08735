/*
 * Immutable holder for one availability reading: the index, the status level and the push user and
 * device totals at that moment. AvailabilityIndex fills it in a single constructor call, and the
 * getters only return the stored values.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.admin.status.StatusLevel;

public class AvailabilityIndexObject {

    private final int availabilityIndex;
    private final StatusLevel statusLevel;
    private final long    numberOfUser;
    private final long    numberOfDevices;

    public AvailabilityIndexObject(int availIndex, StatusLevel level, long numUsers, long numDevices){
        availabilityIndex = availIndex;
        statusLevel = level;
        numberOfUser = numUsers;
        numberOfDevices = numDevices;
    }

    public int getAvailabilityIndex() { return availabilityIndex;}
    public StatusLevel getStatusLevel() { return statusLevel; }
    public long getNumberOfUsers(){ return numberOfUser; }
    public long getNumberOfDevices(){ return numberOfDevices;}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder( 100 );
        sb.append( "AvailabilityIndex=" ).append( availabilityIndex );
        // Prints the level's numeric severity, whereas AvailabilityIndex.toString prints the
        // label.
        sb.append( ", Status=" ).append( statusLevel.getSeverity() );
        sb.append( ", NumberOfUser=" ).append( numberOfUser );
        sb.append( ", numberOfDevices=" ).append( numberOfDevices );

        return sb.toString();
    }

}
