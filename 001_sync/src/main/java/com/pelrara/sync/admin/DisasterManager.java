package com.pelrara.sync.admin;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.status.provider.ServerStatus;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Singleton that tracks whether disaster recovery mode is on; the mode is on while a start time is
 * set and the end time has not passed.
 */
public class DisasterManager 
{
    private       Date   drStartTime       = null;                    
    private       Date   drEndTime         = null;
    private       long   drDurationMillis;
    /**
     * The pattern keeps the zone offset, so a stored start time parses back to the same instant on
     * any server.
     */
    private static final String STORAGE_FORMAT    = "yyyyMMdd:HHmmssZ";
    /**
     * SimpleDateFormat is not thread safe; parse and format calls through this shared instance are
     * not synchronized.
     */
    private final        SimpleDateFormat storeDateFormatter = new SimpleDateFormat(STORAGE_FORMAT, Locale.ENGLISH);
    private final        DateFormat printDateFormatter       = DateFormat.getDateTimeInstance();
    
    protected static final String CONFIGKEY_DISASTER_START = "NTS_DISASTER_START";
    protected static final String CONFIGKEY_DISASTER_DURATION = "NTS_DISASTER_DURATION";
    
    private static final DisasterManager disasterManager = new DisasterManager();

    /** PROTECTED CONSTRUCTOR */
    protected DisasterManager() 
    {
        drDurationMillis  = Configuration.NTS_DISASTERRECOVERY_DURATION.getLong();
        // Converts the configured hours to milliseconds, so 24 becomes 86,400,000.
        drDurationMillis *= 60 * 60 * 1000;
    }

    public static DisasterManager getInstance() 
    {
        return disasterManager;
    }

    /**
     * Reloads the start time from configuration. A missing or unparsable value leaves the mode
     * off. The mode is turned off at once if it has already expired.
     */
    public void initialize() 
    {
        if (XLog.isLoggable(XLog.FINEST)) 
        {
            XLog.zIMPLentering("com.pelrara.sync.admin", "DisasterManager", "initialize", 59, 0);
        }
        
        MainTaskUtil.setInitializationStatusMessage(null, true);
        
        // Initialize the disaster recovery start date.
        String disasterStarted = Configuration.NTS_DISASTER_START.getString();
        
        if ( disasterStarted != null && !disasterStarted.isEmpty() ) 
        {
            try {
                // On a parse failure the start time keeps its earlier value, which is null on
                // first use.
                drStartTime = storeDateFormatter.parse(disasterStarted);
            } catch (ParseException ex) 
            {
                if(XLog.isLoggable(XLog.SEVERE))
                {
                	XLog.zIMPLerror("com.pelrara.sync.admin", "DisasterManager", "initialize", 74, 0, "Notes.ini value for NTS_DISASTER_START must be a string in the form yyyyMMdd:HHmmssZ", ex);
                }
            }
        }
        // Initialize the default duration for disaster recovery.
        drDurationMillis = Configuration.NTS_DISASTER_DURATION.getLong();
        
        // Initialize the disaster recovery end time
        if (drStartTime != null)
        {
            // The end time comes from the current default duration, so a restart after that
            // duration has changed moves the end time.
            drEndTime = new Date(drStartTime.getTime() + drDurationMillis);
            // Since this method has the logic to test for
            // an expired DR mode, call it here to see if
            // DR should be turned off.
            this.isDisasterModeEnabled();
        }
        
        if (XLog.isLoggable(XLog.FINEST)) 
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin", "DisasterManager", "initialize", 91, 0, this);
        }
    }

    /** Function to print on status console */
    public void printStatus(AbstractAddinCommand tellCmd)
    {
        StringBuilder sbuff = new StringBuilder(256);
        
        sbuff.append("Disaster Recovery mode:               ").append(isDisasterModeEnabled() ? "On" : "Off").append(ISyncConstants.LS);
        // Integer division drops any part hour, so a 90 minute duration prints as 1 Hours.
        sbuff.append("Disaster Recovery default duration:   ").append(drDurationMillis / (3600 * 1000)).append(" Hours").append(ISyncConstants.LS);

        // Each call to isDisasterModeEnabled can expire and disable the mode, so the second call
        // may turn the mode off after the first has printed On.
        if (isDisasterModeEnabled())
        {
            sbuff.append("Disaster Recovery detected:           ").append(printDateFormatter.format(getDisasterStartTime())).append(ISyncConstants.LS);
            sbuff.append("Disaster Recovery ends:               ").append(printDateFormatter.format(getDisasterEndTime())).append(ISyncConstants.LS);
            
            long hoursLeft = getTimeRemaining() / (3600 * 1000);
            // Minutes left over after whole hours: 5,400,000 ms left gives 1 hour and 30 minutes.
            long minutesLeft = (getTimeRemaining() - (hoursLeft * (3600 * 1000)))/ (60 * 1000);
            sbuff.append("Disaster Recovery time remaining:     ").append(hoursLeft).append(" Hours ").append(minutesLeft).append(" Minutes").append(ISyncConstants.LS);
        }
        
        tellCmd.printMessage(sbuff.toString());
       
    }
    
    /** Enable DR mode */
    public void enable()
    {
        if (XLog.isLoggable(XLog.FINEST)) 
        {
            XLog.zIMPLentering("com.pelrara.sync.admin", "DisasterManager", "enable", 130, 0, "duration="+drDurationMillis);
        }

        // Enabling again restarts the window from now. Only the start time is stored; the end time
        // is recomputed from the duration.
        drStartTime = new Date();
        drEndTime   = new Date(drStartTime.getTime() + drDurationMillis);

        String formattedStart = storeDateFormatter.format(drStartTime);
        Configuration.NTS_DISASTER_START.setValue(formattedStart, true/*propogate*/);
        
        // sync the status provider
        ServerStatus.updateStatus();
    }

    /** Disable DR mode */
    public void disable()
    {
        if (XLog.isLoggable(XLog.FINEST)) 
        {
            XLog.zIMPLentering("com.pelrara.sync.admin", "DisasterManager", "disable", 143, 0);
        }
        
        drStartTime = null;
        drEndTime   = null;
            
        // Clearing the stored start time keeps initialize from bringing the mode back after a
        // restart.
        Configuration.NTS_DISASTER_START.setToDefaultValue();
        
        // sync the status provider
        ServerStatus.updateStatus();
    }

    /** get the default DR duration in Millis */
    public long getDefaultDuration() 
    {
        return drDurationMillis;
    }

    /** set the default DR duration in Millis */
    public boolean setDefaultDuration(long newDurationMillis) 
    {
        boolean allowed = false;

        // Zero and negative durations are rejected and logged, and nothing changes.
        if (newDurationMillis > 0) 
        {
            // allow this if mode is off or if the new duration would not result in
            // the disaster mode ending instantly.
            if (isDisasterModeEnabled())
            {
                // While the mode is on, the new duration counts from the original start time, not
                // from now. It is refused if that end time has already passed.
                Date newEndTime = new Date(drStartTime.getTime() + newDurationMillis);
                Date now        = new Date();
                if (newEndTime.after(now)) 
                {
                    allowed = true;
                    drEndTime = newEndTime;
                }
            } 
            else 
            {
                allowed = true;
            }
        } 
        else 
        {
            if (XLog.isLoggable(XLog.SEVERE)) 
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", "DisasterManager", "setDefaultDuration", 191, 0, "You cannot set the default duration to a value less than 1 (" + newDurationMillis + ")");
            }
        }
        if (allowed) 
        {
            // The stored value and the in-memory duration change only when allowed is true.
            Configuration.NTS_DISASTER_DURATION.setValue(newDurationMillis, true/*propogate*/);
            drDurationMillis = newDurationMillis;
        }
        if (XLog.isLoggable(XLog.FINEST)) 
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin", "DisasterManager", "setDefaultDuration", 200, 0, "allowed=" + allowed, "newDurationMillis=" + newDurationMillis);
        }

        return allowed;
    }

    public Date getDisasterEndTime() 
    {
        return drEndTime;
    }

    public Date getDisasterStartTime() 
    {
        return drStartTime;
    }

    /**
     * This is the gatekeeper for when the DR mode is set to automatically
     * turn off.
     * @return A boolean value. true if the DR mode is set to on.
     */
    public boolean isDisasterModeEnabled() 
    {
        boolean drInProgress = false;

        // Ok, so first check a non-null start time of DR.
        if (drStartTime != null)
        {
            // Now check to see if the DR end time has past, so
            // we know that the DR mode has expired.
            if (new Date().after(drEndTime))
            {
                if (XLog.isLoggable(XLog.FINE)) 
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", "DisasterManager", "isDisasterModeEnabled", 222, 0, "Disaster recovery mode has automatically expired.");
                }
                // Turn DR off
                this.disable();
            } 
            
            else 
            {
                // Ok, to be safe, DR start time != null and 
                // end time not expired so DR mode should be
                // active.
                drInProgress = true;
            }
        }
        return drInProgress;
    }

    public long getTimeRemaining()
    {
        long timeRemaining = 0;
        
        if (isDisasterModeEnabled())
        {
            long timeUsed = new Date().getTime() - drStartTime.getTime();
             
            // Counts from the duration, not drEndTime. Both agree unless drEndTime was set with a
            // different duration.
            timeRemaining = drDurationMillis - timeUsed;
            
            if (timeRemaining < 0) 
            {
                // Clamped at zero for the moment between the expiry check and this subtraction.
                timeRemaining = 0;
            }
        }
        
        return timeRemaining;
    }
    
    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder(256);
        buff.append("DisasterManager: isEnabled("       );
        // Calling isDisasterModeEnabled here can disable an expired mode, so logging this object
        // can change its state.
        buff.append(isDisasterModeEnabled()             ).append(") drStartTime(");
        buff.append(drStartTime                         ).append(") drEndTime(");
        buff.append(drEndTime                           ).append(") drDurationMillis(");
        buff.append(drDurationMillis                    ).append(')');
        
        return buff.toString();
    }
}
