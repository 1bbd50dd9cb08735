/*
 * Carries a logging notification made of an action code, a directory name and a property map, all
 * fixed at construction. toString prints the properties only for the LOG_CONFIGURATION_CHANGED
 * action and prints any other code as unknown with its number.
 */
package com.pelrara.sync.servlet;

import java.util.Map;

public class NTSServletLogSerializable extends NTSServletSerializableBase {
    private static final long serialVersionUID = -6429592965338203217L;
    
    public static final int LOG_CONFIGURATION_CHANGED = 1;		// indicates the logging configuration has changed
 
    public final int action;
    public final String dirName;
    public final Map<String,String> mapProperties;
    
    // constructor
    public NTSServletLogSerializable(final int _action, final String _dirName, final Map<String,String> _mapProperties) {
        super();
        this.action = _action;
        this.dirName = _dirName;
        // The caller's map reference is stored as is, so later changes the caller makes to that
        // map show up here and in toString.
        this.mapProperties = _mapProperties;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append("NTSServletLogSerializable={");
        sb.append("action=");
        if (LOG_CONFIGURATION_CHANGED == this.action) {
            sb.append("LOG_CONFIGURATION_CHANGED (").append(this.mapProperties).append(')');
        }
        else {
            sb.append("unknown (").append(this.action).append(')');
        }
        sb.append(", dirName=").append(this.dirName);
        sb.append(", refId_RecipientOfSender=").append(this.refId_RecipientOfSender);
        sb.append(", refId_SenderOfRecipient=").append(this.refId_SenderOfRecipient);
        sb.append('}');
        
        return sb.toString();
    }

    
} // end of class NTSServletLogSerializable
