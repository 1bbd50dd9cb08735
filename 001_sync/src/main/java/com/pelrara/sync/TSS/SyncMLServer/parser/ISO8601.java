package com.pelrara.sync.TSS.SyncMLServer.parser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 
 * Class to format dates in ISO* format
 */
public final class ISO8601 
{
    /**
     * Fixed UTC basic form, e.g. 20240102T030405Z. The SimpleDateFormat instance is shared and not
     * thread-safe, so every use locks on it.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);  

    static
    {
    	format.setTimeZone(TimeZone.getTimeZone("GMT"));    	
    }
    
    private ISO8601()
    {
        // not instantiable
    }
    
    /**
     * Formats a datetime in ISO* format
     * @param date the datetime to format
     * @return the formatted datetime
     */
    public static String format(Date date)
    {
        synchronized (format)
        {
        	return format.format(date);
        }
    }
    
    /**
     * Parses an ISO* datetime
     * @param date datetime in ISO* format
     * @return the parsed datetime, or null if it cannot be parsed
     */
    public static Date parse(String date)
    {
    	// if we don't have a valid date, mark it as such
    	if (date == null)
    	{
    		return null;
    	}
        try
        {
            synchronized (format)
            {
            	return format.parse(date);
            }                     
        } 
        catch (Exception e)
        {
            // not a valid date
        }
        // Both a null input and input that fails to parse give null.
        return null;
    }
}
