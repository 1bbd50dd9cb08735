/*
 * Loads a text file into memory and keeps its contents as one string, which the field's comment
 * calls the NTS properties XML. setFileSource reads the file and replaces the stored text, and
 * getAllPropertiesAsXML returns it.
 */
package com.pelrara.sync.admin;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ISyncConstants;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DominoPropertiesAccess
{
    /**
     * Starts empty, so getAllPropertiesAsXML returns "" rather than null before any load.
     */
    private String ntsProperties = ""; // the xml document string for the NTS properties
    
    /** returns the whole XML format for the NTS Properties */
    public final String getAllPropertiesAsXML() 
    {
        return ntsProperties;
    }
    
    public void setFileSource(String filePath) 
    {
        String          line   = null;
        StringBuilder   buffer = new StringBuilder();
        BufferedReader  in     = null;
        
        try {
            
            in = new BufferedReader( new FileReader(filePath) );
            
            while( (line = in.readLine()) != null)
            {
                buffer.append(line);
                // readLine strips each line ending, so every line, the last one included, is ended
                // with ISyncConstants.LS instead.
                buffer.append(ISyncConstants.LS);
            }
        }
        catch (Exception e) 
        {
            if(XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", "DominoPropertiesAccess", "setFileSource", 68, 0, e);
            }
        }
        finally
        {
            try {
                if(null != in)
                {
                    in.close();
                }
            }
            catch (IOException ex) {/* Do nothing */}
        }
        // Runs even after a failure. A file that cannot be opened stores "", and an error partway
        // through stores the lines read so far, replacing any earlier content.
        ntsProperties = buffer.toString();
    }
}
