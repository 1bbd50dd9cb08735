package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TimeZoneObject;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

import lotus.domino.Document;

/**
 * Utility class for mapping TimeZone objects from Domino format to Java format and back again.
 */
public final class TimeZoneUtil
{

    private static final Map<String,String> znMap = new HashMap<String, String>();
    static {
        znMap.put("ekaterinburg", "Russia TZ 4");
        znMap.put("israel", "Jerusalem");
        znMap.put("kaliningrad", "Russia TZ 1");
        znMap.put("n. central asia", "Russia TZ 5");
        znMap.put("north asia east", "Russia TZ 7");
        znMap.put("north asia", "Russia TZ 6");
        znMap.put("russia time zone 10", "Russia TZ 10");
        znMap.put("russia time zone 11", "Russia TZ 11");
        znMap.put("russia time zone 3", "Russia TZ 3");
        znMap.put("russian", "Russia TZ 2");
        znMap.put("singapore", "Malay Peninsula");
        znMap.put("utc", "Coordinated Universal Time");
        znMap.put("vladivostok", "Russia TZ 9");
        znMap.put("yakutsk", "Russia TZ 8");
         
    }
    
    private TimeZoneUtil()
    {
    }
    
    /**
     * Checks whether the rule portion of two Notes $Z strings are the same.  Notes $Z
     * strings have the format:
     * Z=480$DO=1$DL=3 15 1 11 1 1$ZX=0$ZN=America/Los_Angeles
     * and this routine only compares the part before $ZX (Z=480$DO=1$DL=3 15 1 11 1 1) of each.
     *
     */
     static boolean timeZoneStringsHaveSameRules(final String tzs1, final String tzs2) {
        try
        {
            // A string without "$ZX" makes substring throw, which is reported as "not the same
            // rules"; null input likewise gives false.
            String tzs1rule = tzs1.substring(0, tzs1.indexOf("$ZX"));
            String tzs2rule = tzs2.substring(0, tzs2.indexOf("$ZX"));
            return tzs1rule.equals(tzs2rule);
        } catch (Exception e) {return false;}
    }
    
    /**
     * Converts a Java timezone object to a Domino-like data object
     * @param timezone
     * @return the TimeZoneObject
     */
    public static TimeZoneObject timeZone2TimeZoneObject(final TimeZone timezone)
    {
    	TimeZoneObject tzo = null;
    	
        try{
        	String tzid = timezone.getID();
        	if (null == tzid || tzid.isEmpty()) {
                int rawoffset = timezone.getRawOffset();
        		// The ID uses hours and minutes of the raw offset; generateTZID drops their signs,
        		// so -5.5 hours gives "GMT-5:30".
        		tzid = generateTZID((rawoffset < 0 ? "-" : "+"), (rawoffset / 3600000), ((rawoffset % 3600000) / 60000), "", null);
        	}
	        if (timezone.useDaylightTime())
	        {
	           Properties tzProps = getTimeZoneProperties(timezone);
	    
	           int startMonth = Integer.parseInt(tzProps.getProperty("startMonth"));
	           int startDay = Integer.parseInt(tzProps.getProperty("startDay"));
	           int startDayOfWeek = Integer.parseInt(tzProps.getProperty("startDayOfWeek"));
	           int startTime = Integer.parseInt(tzProps.getProperty("startTime"));
	    
	           int endMonth = Integer.parseInt(tzProps.getProperty("endMonth"));
	           int endDay = Integer.parseInt(tzProps.getProperty("endDay"));
	           int endDayOfWeek = Integer.parseInt(tzProps.getProperty("endDayOfWeek"));
	           int endTime = Integer.parseInt(tzProps.getProperty("endTime"));
	    
	           int startMode = Integer.parseInt(tzProps.getProperty("startMode", "-1"));
	           int endMode = Integer.parseInt(tzProps.getProperty("endMode", "-1"));
	    
	    
	           int[] startValues = convertJavaToDomino(startMode, startMonth, startDay, startDayOfWeek);
	           int[] endValues = convertJavaToDomino(endMode, endMonth, endDay, endDayOfWeek);

	    
	    
	           // The raw offset and transition times are passed in seconds.
	           tzo = new TimeZoneObject(
	                  System.currentTimeMillis(),
	                  tzid,
	                  timezone.getRawOffset() / 1000,
	                  startDayOfWeek,
	                  startDay,
	                  startValues[0],
	                  (startMonth + 1),
	                  startTime / 1000,
	                  endDayOfWeek,
	                  endDay,
	                  endValues[0],
	                  (endMonth + 1),
	                  endTime / 1000);
	        } else
	        {
				tzo = new TimeZoneObject(
					System.currentTimeMillis(),
					tzid,
					timezone.getRawOffset() / 1000);
	        }
        }catch (Exception e){
		    if(XLog.isLoggable(XLog.SEVERE))
		        XLog.zIMPLerror("com.pelrara.sync.dca.events", "TimeZoneUtil", "timeZone2TimeZoneObject", 134, 0, e);
        }
    	
    	// Any failure still yields a default TimeZoneObject, never null.
    	if (tzo == null)
    		tzo = new TimeZoneObject();
    	
    	return tzo;
    }
    
    /**
     * Constructs a Java timezone object from a Domino timezone string
     * @param tzString Domino timezone string
     * @return TimeZone
     */
    public static TimeZone timeZoneString2TimeZone(final String tzString)
    {
        TimeZone tz = null;

        try
        {
            Properties tzProps = new Properties();
    
            StringTokenizer st = new StringTokenizer(tzString, "$");
            while (st.hasMoreTokens())
            {
                String s = st.nextToken();
                int eqIndex = s.indexOf('=');
                tzProps.setProperty(s.substring(0,eqIndex).trim(), s.substring(eqIndex+1).trim());
            }
    
            // Negative values are considered to be west of GMT.
            String offset = tzProps.getProperty("Z");
            boolean negativeOffset = false;
            if (offset.charAt(0) == '-')
            {
                offset = offset.substring(1);
                negativeOffset = true;
            }
    
            // The Domino $Z value is read as MMHH: the last two digits are hours and the rest
            // minutes, so 3005 means 5 hours 30 minutes.
            int combinedOffset = Integer.parseInt(offset);
            int hoursOffset = combinedOffset % 100;
            int minutesOffset = combinedOffset / 100;
            int baseOffsetInMinutes = (hoursOffset * 60) + minutesOffset;
    
            // Java takes negative offset to mean east of GMT.
            if (!negativeOffset)                 baseOffsetInMinutes = -baseOffsetInMinutes;
            
            // Retrieve the TZID to pass to Java
            String tzName = getTZName(tzProps, null);
            if (null == tzName || tzName.isEmpty()) {
            	tzName = generateTZID((baseOffsetInMinutes < 0 ? "-" : "+"), hoursOffset, minutesOffset, "", null);
            }
    
            // DO must be present; a missing DO throws, is logged, and null is returned.
            if (tzProps.getProperty("DO").equals("0"))
            {
                tz = new SimpleTimeZone(baseOffsetInMinutes * 60 * 1000, tzName);
            } else if (tzProps.getProperty("DO").equals("1"))
            {
                String dlString = tzProps.getProperty("DL");
                if (null != dlString) {
                    StringTokenizer st2 = new StringTokenizer(dlString, " ");
                    int startMonth = Integer.parseInt(st2.nextToken());
                    int startWeek = Integer.parseInt(st2.nextToken());
                    int startWeekday = Integer.parseInt(st2.nextToken());
                    int endMonth = Integer.parseInt(st2.nextToken());
                    int endWeek = Integer.parseInt(st2.nextToken());
                    int endWeekday = Integer.parseInt(st2.nextToken());
                    // Convert the Domino week/weekday values to the Java form
                    int[] startOccurence = convertDominoToJava(startWeek, startWeekday);
                    int[] endOccurence = convertDominoToJava(endWeek, endWeekday);
        
                    // A DL rule with an unusable week value leaves tz null rather than building a
                    // timezone without DST.
                    if (startOccurence[0] == 0 || endOccurence[0] == 0)
                    {
                        if(XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine("com.pelrara.sync.dca.events", "TimeZoneUtil", "timeZoneString2TimeZone", 213, 0, "Unexpected Domino timezone string " + tzString);
                  }
                  else
                  {
                     // Both transitions are set at 2:00 local time, since the DL string carries no
                     // transition time.
                     tz = new SimpleTimeZone(
                        baseOffsetInMinutes*60*1000,
                        tzName,
                        startMonth-1,
                        startOccurence[0],
                        startOccurence[1],
                        2*60*60*1000,
                        endMonth-1,
                        endOccurence[0],
                        endOccurence[1],
                        2*60*60*1000);
                  }
                }
                else {
                    // The $DL option is missing, so derive the timezone from the offset and name.
                    String[] possibleTZs = TimeZone.getAvailableIDs(baseOffsetInMinutes * 60 * 1000);
                    if (null != possibleTZs && possibleTZs.length > 0) {
                       // Names in the generated "GMT..." form cannot match a Java ID, so the name
                       // search is skipped for them.
                       if (!tzName.startsWith("GMT")) {
                          for (String tzID : possibleTZs) {
                             if (tzID.equalsIgnoreCase(tzName)) {
                                tz = TimeZone.getTimeZone(tzID);
                                if(XLog.isLoggable(XLog.FINE))
                                   XLog.zIMPLfine("com.pelrara.sync.dca.events", "TimeZoneUtil", "timeZoneString2TimeZone", 229, 0, "$DL missing from Notes timezone, used tzID " + tzID + ".");
                             }
                          }
                       }
                       
                       // No matching name, so pick the first java timezone with the matching offset
                       // that has daylightsaving rules
                       if (null == tz) {
                          // Without a name match the first Java zone with this raw offset that
                          // observes DST is taken, so the result depends on the order of
                          // getAvailableIDs.
                          for (String tzID : possibleTZs) {
                             tz = TimeZone.getTimeZone(tzID);
                             if (null != tz && tz.useDaylightTime()) {
                                if(XLog.isLoggable(XLog.FINE))
                                    XLog.zIMPLfine("com.pelrara.sync.dca.events", "TimeZoneUtil", "timeZoneString2TimeZone", 240, 0, "$DL missing from Notes timezone, using 1st tzID with daylightsavings " + tzID + ".");
                                break;
                             }
                             else
                                tz = null;
                          }
                       }
                   }
                    
                   // If no Java zone qualifies, the result is a fixed offset zone without daylight
                   // saving.
                   if (null == tz) {            
                      // No java timezone found, so create the timezone without daylightsavings
                      tz = new SimpleTimeZone(baseOffsetInMinutes * 60 * 1000, tzName);
                      if(XLog.isLoggable(XLog.FINE))
                         XLog.zIMPLfine("com.pelrara.sync.dca.events", "TimeZoneUtil", "timeZoneString2TimeZone", 252, 0, "$DL missing from Notes timezone, using just offset - no daylightsavings." );
                   }
                }
            }
        } catch (Exception e)
        {
            if(XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.dca.events", "TimeZoneUtil", "timeZoneString2TimeZone", 259, 0, "Unexpected Domino timezone string " + tzString);
        }

        // Null is returned for unparsable input or a DL rule with an invalid week value.
        return tz;
    }
    
    public static String getTZName(Properties tzProps, String strdefault)
    {
        String zn = null;
        if (strdefault != null)
            zn = tzProps.getProperty("ZN", strdefault);
        else
            zn = tzProps.getProperty("ZN");
        
        boolean bIsOutlook = false;
        boolean bIsOutlookEAS = false;
        try {
            // Device type lookup may fail outside a dispatch thread; both flags then stay false
            // and the name is left as stored.
            bIsOutlook = Dispatch.getDispatchThreadData().getCAFSession().getTssDeviceType().isOutlookDevice();
            bIsOutlookEAS = Dispatch.getDispatchThreadData().getCAFSession().getTssDeviceType().isOutlookEASDevice();
        } catch(Exception ex) {
            // not worried if we can't find out
        }
       
        // EAS Outlook clients get names mapped from znMap, looked up in lower case.
        if (bIsOutlookEAS && zn != null && !zn.isEmpty()){
            // map to the timezone name expected by the EAS client
            String znToUse = znMap.get(zn.toLowerCase(Locale.ENGLISH));
            if (znToUse != null)
                zn = znToUse;
        }
        if (bIsOutlook && zn != null && !zn.isEmpty()) {
            // try and convert to what MS outlook expects for the timezone string
            if (!zn.toLowerCase(Locale.ENGLISH).startsWith("utc") &&
                   !zn.toLowerCase(Locale.ENGLISH).endsWith("time")
                   && ((zn.length() + 14) <= 32))
                   zn += " Standard Time";
        }
        return zn;
    }
    /**
     * Domino expresses a transition as a week of the month (1-5, or -1 for the last week) and a weekday.
     * Java expresses it as the starting day of the month (or -1 for the last occurrence) and a signed weekday.
     *
     * @param week week value to convert
     * @param weekday
     * @return int[] containing the Java date and weekday value
     */
    private static int[] convertDominoToJava(final int week, final int weekday)
    {
        int[] rValues = {0, 0};
        // Only weeks 1-5 and -1 are valid; anything else returns {0, 0}, which callers check to
        // fall back or reject the rule.
        if (week > 0 && week < 6)
        {
            // Regular day of the week.
            rValues[0]= ((week - 1) * 7) + 1;
            rValues[1] = -Math.abs(weekday);
        } else if (week == -1)
        {
            // Last day of the month.
            rValues[0] = -1;
            // With day -1 a positive weekday tells SimpleTimeZone "last such weekday of the
            // month".
            rValues[1] = Math.abs(weekday);
        }
        return rValues;
    }
    
    /**
     * Converts the standard Java timezone offset ( in milliseconds ) to the format expected by Domino.
     * Whole hours are returned as the number of hours, otherwise as (100 * minutes) + hours.
     * The sign is the opposite of Java's: east of GMT is negative.
     * 
     * @param tzOffset offset in milliseconds
     * @return int
     */
    public static int getLotusTimeZoneOffset(final int tzOffset)
    {

        int baseOffsetInMinutes = (tzOffset/60000);
        boolean negativeOffset = false;
        // if this is a negative value,
        if (baseOffsetInMinutes < 0)
        {
            // save it and make it positive for the math
            negativeOffset = true;
            // Java offset and domino offset are opposite signs (+ east in Java is backwards in Domino).
            baseOffsetInMinutes = -baseOffsetInMinutes;
        }

        // The Domino offset is built as MMHH; e.g. -330 minutes gives 5 hours 30 minutes, so 3005,
        // and west of GMT stays positive.
        int hoursOffset = baseOffsetInMinutes/60;
        int minutesOffset = baseOffsetInMinutes % 60;
        // The format used here represents an hour/minute combination as MMHH, see
        // the Notes $Z option in TimeZoneUtil.timeZone2TimeZoneString
        int offset = 0;
        // Whole hours are written without the minutes part, so UTC+1 is -1 rather than -0001.
        if (minutesOffset == 0) {
            offset = hoursOffset;
        } else {
            offset =  (100 * minutesOffset) + hoursOffset;
        }
        // A Java offset east of GMT becomes negative in Domino, e.g. +3600000 ms gives -1.
        if (!negativeOffset) {
            // Domino uses the opposite sign of Java.
            offset = -offset;
        }
        return offset;
    }
    
    /**
     * Constructs a Domino timezone string from a Java TimeZone object
     * @param tz
     * @return Domino timezone string
     */
    public static String timeZone2TimeZoneString(final TimeZone tz)
    {
        return timeZone2TimeZoneString(tz, null, false);
    }
    
    /**
     * Constructs a Domino timezone string from a Java TimeZone object, where we try and maintain the Domino tz per Java tz values
     * @param tz
     * @param existingLotusString existing Domino timezone string; or null
     * @param newEvent true if the timezone is for a new event
     * @return Domino timezone string
     */
    public static String timeZone2TimeZoneString(final TimeZone tz, final String existingLotusString, final boolean newEvent)
    {
        StringBuilder tzStringBuilder = null;
        try
        {
            boolean haveExistingTZInfo = false;
            String existingOffset = "";
            boolean existingDL = false;
            String existingZN = "";
            if (null != existingLotusString && !existingLotusString.isEmpty()) {
               Properties existingDominoTZ = getDominoTZProperties(existingLotusString);
               existingOffset = existingDominoTZ.getProperty("Z");
               existingDL = "1".equals(existingDominoTZ.getProperty("DO", "0"));
               existingZN = TimeZoneUtil.getTZName(existingDominoTZ, "");
               haveExistingTZInfo = true;
            }

            tzStringBuilder = new StringBuilder();
            tzStringBuilder.append("Z=");

            int rawoffset = getLotusTimeZoneOffset(tz.getRawOffset());
            
            tzStringBuilder.append(rawoffset);

            Properties tzProps = getTimeZoneProperties(tz);
    
            boolean dstHandled = false;
            if (tz.useDaylightTime())
            {
                int startMonth = Integer.parseInt(tzProps.getProperty("startMonth")) + 1;
                int startOccurence = Integer.parseInt(tzProps.getProperty("startDay"));
                int startWeekday = Integer.parseInt(tzProps.getProperty("startDayOfWeek"));
                int endMonth = Integer.parseInt(tzProps.getProperty("endMonth")) + 1;
                int endOccurence = Integer.parseInt(tzProps.getProperty("endDay"));
                int endWeekday = Integer.parseInt(tzProps.getProperty("endDayOfWeek"));
    
                int startMode = Integer.parseInt(tzProps.getProperty("startMode", "-1"));
                int endMode = Integer.parseInt(tzProps.getProperty("endMode", "-1"));
    
                int[] startValues = convertJavaToDomino(startMode, (startMonth - 1), startOccurence, startWeekday);
                int[] endValues = convertJavaToDomino(endMode, (endMonth - 1), endOccurence, endWeekday);

                // An unsupported Java DST mode yields a string with $DO=0, so DST is dropped
                // instead of writing a bad $DL.
                if (startValues[0] == 0 || endValues[0] == 0)
                {
                    if(XLog.isLoggable(XLog.WARNING))
                        XLog.zIMPLwarning("com.pelrara.sync.dca.events", "TimeZoneUtil", "timeZone2TimeZoneString", 451, 0, "Unexpected DST mode value in Java timezone " + tz.toString() + ", stripping DST to make valid lotus timezone string");
                } else
                {
                    tzStringBuilder.append("$DO=1$DL=" + startMonth + " " + startValues[0] + " " + startValues[1] + " " + endMonth + " " + endValues[0] + " " + endValues[1]);
                    dstHandled = true;
                }
            }
            if (!dstHandled)
                tzStringBuilder.append("$DO=0");
            String currentOffset = String.valueOf(rawoffset);
            tzStringBuilder.append("$ZX=0$ZN=");

            String tzid = null;
            // Reuse the existing $ZN name when the offset and daylightsavings flag are unchanged.
            if (haveExistingTZInfo && currentOffset.equals(existingOffset) && (dstHandled == existingDL) && !existingZN.isEmpty()) {
                tzid = existingZN;
            } else {
            	 tzid = tz.getID();
            }
            
            // For new events the ID is regenerated, passing the Java ID as the fallback so the
            // user's default name can win when its rules match.
            if (null == tzid || tzid.isEmpty() || newEvent) {
                // The sign is flipped back to Java's sense, and rawoffset is MMHH so %100 gives
                // hours and /100 minutes; e.g. -3005 gives "+", hours 5 and minutes 30 in absolute
                // value.
                tzid = generateTZID((rawoffset < 0 ? "+" : "-"), (rawoffset % 100), (rawoffset / 100), tzStringBuilder.toString(), (newEvent ? tzid : null));
            }
            tzStringBuilder.append(tzid);
        } catch (Exception e)
        {
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.events", "TimeZoneUtil", "timeZone2TimeZoneString", 490, 0, e);
         }

        if (null == tzStringBuilder)
        	return null;
        else
        	return tzStringBuilder.toString();
    }
    
    /**
     * Get a set of properties from a Domino style timezone string
     * @param dominoTZ
     * @return the parsed properties, possibly incomplete if parsing failed
     */
    private static Properties getDominoTZProperties(final String dominoTZ)
    {
        Properties tzProps = new Properties();
        try {
            StringTokenizer st = new StringTokenizer(dominoTZ, "$");
            while (st.hasMoreTokens())
            {
                String s = st.nextToken();
                int eqIndex = s.indexOf('=');
                tzProps.setProperty(s.substring(0,eqIndex).trim(), s.substring(eqIndex+1).trim());
            }
        } catch(Exception tz)
        {
            if(XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.dca.events", "TimeZoneUtil", "getDominoTZProperties", 516, 0, "Unable to parse input: " + dominoTZ, tz);
        }

        return tzProps;
    }
    
    /**
     * Convert the Java Mode, Month, and Occurence values into Domino format.
     *
     * @param mode Java mode
     * @param month month field - 0 indexed, Java format wrt month
     * @param occurence day field
     * @param weekday day-of-week field - indexed to conform to calender class's day-of-week field (1 = SUN)
     * @return week ( &1 2 3 4 5 &-1) and weekday (&1 2 3 4 5 6 7) values
     */
    private static int[] convertJavaToDomino(final int mode,
            final int month,
            final int occurence,
            int weekday)
    {

        // An unknown mode leaves week 0, which callers treat as "no usable DST rule".
        int [] rValue = {0, 0};

        // Mode 2 is a last-of-month rule, which Domino writes as week -1.
        if (mode == 2)
        {
            rValue[0] = -1;
        } else if (mode == 3)
        {
            // Mode 3 (day-of-week on or after a date) maps the date to a Domino week: dates 1-7
            // give week 1, 8-14 week 2, so occurrence 8 gives (8-1)/7+1 = 2.
            rValue[0] = (Math.abs(occurence) - 1) / 7 + 1;
            // If the occurence isn't the first week morph it.
            if (Math.IEEEremainder(occurence - 1, 7.0) != 0)
            {
                // we need to know if the occurence is close to the end
                // of the month, here we delegate to GregorianCalendar
                // common code.
                GregorianCalendar calendar = new GregorianCalendar();
                // The calendar keeps the current year, so the weekday of the occurrence, and hence
                // the result, can differ from year to year.
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, occurence);
                int occurenceWeekday = calendar.get(Calendar.DAY_OF_WEEK);
                // First day of month of the Domino week.
                int startDayOfMonthDomino = 1 + (rValue[0] - 1) * 7;
                // DayOfMonth is for the java date.
                int occurenceDayOfMonthJava = 0;
                // adjust the numbers depending on what the day of week is and
                // where it is hitting.
                if (weekday >= occurenceWeekday)
                {
                    occurenceDayOfMonthJava = occurence + weekday - occurenceWeekday;
                } else
                {
                    occurenceDayOfMonthJava = occurence + 7 - (occurenceWeekday - weekday);
                }
                // If that date lies 7 or more days past the start of the computed Domino week,
                // it belongs to the following week; with week 2 starting on the 8th, the 14th is 6
                // past and stays week 2, the 15th moves to week 3.
                if ((occurenceDayOfMonthJava - startDayOfMonthDomino) >= 7)
                {
                    rValue[0] = rValue[0] + 1;
                }
            }
        } else if (mode == 1)
        {
            // Mode 1 is a fixed day of the month; the weekday is taken from that date in the
            // current year, and the week from the day number.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, occurence);
            rValue[1] = calendar.get(Calendar.DAY_OF_WEEK);
            rValue[0] = (Math.abs(occurence) - 1) / 7 + 1;
            
        } else if (mode == 4)
        {
            // move back to the start of the week ending on the occurence
            int tempOccurence = occurence - 6;
            if (tempOccurence < 1) {
                tempOccurence = 1;
            }
            rValue[0] = (Math.abs(tempOccurence) - 1) / 7 + 1;
        }

        // Mode 1 already set the weekday from the calendar; every other mode uses the given
        // weekday, made positive because Java can pass it negated.
        if (mode != 1)
        {
            rValue[1] = Math.abs(weekday);
        }
        return rValue;
    }
    

    
    /**
     * Parse the toString() output of a Java timezone into a Properties collection
     * @param timezone
     * @return Properties
     */
    static Properties getTimeZoneProperties(final TimeZone timezone)
    {
        return getTimeZoneProperties(timezone.toString());
    }
    
    /**
     * Parse the toString() output of a Java timezone into a Properties collection.
     * This routine is externalized for server-side code that just needs a string rather than a
     * TimeZone.
     * @param tzString timezone representation
     * @return Properties
     */
    public static Properties getTimeZoneProperties(String tzString)
    {
        Properties tzProps = new Properties();
        try
        {

            // toString() of a Java TimeZone is expected to look like
            // "Class[id=...,offset=...,...]", so the text between the first '[' and the last
            // character is split on commas into key=value pairs.
            tzString = tzString.substring(tzString.indexOf('[') + 1); // +1 chops off the bracket.
            tzString = tzString.substring(0, tzString.length() - 1);  // Removes the trailing bracket.

            StringTokenizer st = new StringTokenizer(tzString, ",");
            while (st.hasMoreTokens())
            {
                String s = st.nextToken();
                int eqIndex = s.indexOf('=');
                // Tokens without '=' or with it at position 0 are skipped; nested values such as
                // the embedded SimpleTimeZone fields still land here as plain keys like
                // startMonth.
                if (eqIndex > 0)
                {
                    tzProps.setProperty(s.substring(0,eqIndex), s.substring(eqIndex+1));
                }
            }
        } catch (Exception e)
        {
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.events", "TimeZoneUtil", "getTimeZoneProperties", 632, 0, e);
        }

        return tzProps;
    }


    /**
     * Builds a Java timezone from a device timezone string.
     *
     * @param deviceStr Device timezone string. Format: offset[:start:end] where offset is HHMM,
     * optionally preceded by '-', and start and end are each MMDDWW (month, day of week, week).
     * An offset preceded by '-' is east of GMT.
     * @return TimeZone, or null if the string is empty or can't be parsed
     */
    public static TimeZone getDeviceTimeZone(String deviceStr)
    {
        TimeZone tz = null;
        String tzID = "";
        
        try
        {
            if (null != deviceStr && deviceStr.length() > 0)
            {
            	StringTokenizer st = new StringTokenizer(deviceStr, ":");
                String offset = st.nextToken();
                boolean negativeOffset = false;
                if (offset.charAt(0) == '-')
                {
                    offset = offset.substring(1);
                    // Extra '-' signs after the first are dropped, so "--0400" is read as 0400
                    // east.
                    offset = offset.replaceAll("-", ""); // just in case this is a - - 4 hrs scenario
                    negativeOffset = true;
                }
                int combinedOffset = Integer.parseInt(offset);
                // Device offsets are HHMM, unlike Domino's MMHH: 0530 gives 5 hours 30 minutes.
                int hoursOffset = combinedOffset / 100;
                int minutesOffset = combinedOffset % 100;
                int baseOffsetInMinutes = (hoursOffset * 60) + minutesOffset;
                // Java takes negative offset to mean west of GMT.
                if (!negativeOffset) {
                    baseOffsetInMinutes = -baseOffsetInMinutes;
                }

                tzID = generateTZID((negativeOffset ? "+" : "-"), hoursOffset, minutesOffset, "", null);

                if (st.hasMoreTokens()) 
                {
                    String token = st.nextToken();
                    // Each transition token is MMDDWW: month, day of week, then week, each two
                    // digits.
                    int startMonth = Integer.parseInt(token.substring(0, 2));
                    int startDay = Integer.parseInt(token.substring(2, 4));
                    int startWeek = Integer.parseInt(token.substring(4, 6));

                    token = st.nextToken();
                    int endMonth = Integer.parseInt(token.substring(0, 2));
                    int endDay = Integer.parseInt(token.substring(2, 4));
                    int endWeek = Integer.parseInt(token.substring(4, 6));

                    // Convert the week/weekday values to the Java form
                    int[] startOccurence = convertDominoToJava(startWeek, startDay);
                    int[] endOccurence = convertDominoToJava(endWeek, endDay);
        
                    // An invalid week falls back to a fixed offset zone rather than failing.
                    if (startOccurence[0] == 0 || endOccurence[0] == 0)
                    {
                        tz = new SimpleTimeZone(baseOffsetInMinutes*60*1000, tzID);
                    }
                    else
                    {
                            tz = new SimpleTimeZone(
                                baseOffsetInMinutes*60*1000,
                                tzID,
                                startMonth - 1,
                                startOccurence[0],
                                startOccurence[1],
                                2*60*60*1000,
                                endMonth - 1,
                                endOccurence[0],
                                endOccurence[1],
                                2*60*60*1000);
                    }
                }
                else
                        tz = new SimpleTimeZone(baseOffsetInMinutes*60*1000, tzID);
            }
        } catch (Exception e)
        {
            tz = null;
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.events", "TimeZoneUtil", "getDeviceTimeZone", 718, 0, "Error parsing device timezone string " + deviceStr, e);
        }

        return tz;
    }

    /**
     * Generates an ID for the timezone. If timezone matching is enabled and the user's default
     * Notes timezone has the same rules as inputTZStr, its name is used; otherwise altTZID, or
     * an ID in the "GMT" format.
     * 
     * @param sign sign to put after "GMT"
     * @param hours of offset
     * @param minutes of offset
     * @param inputTZStr time zone string to check for default matching
     * @param altTZID if no default match is found use this as tzID
     * @return String tzid
     */
    public static String generateTZID(final String sign, final int hours, final int minutes, final String inputTZStr, final String altTZID) {
    	if(XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.dca.events", "TimeZoneUtil", "generateTZID", 745, 0, inputTZStr);
        String strHours = "00";
        String strMinutes = "";
        String tzid = "GMT";

        DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
        // The user's default Notes timezone name is only tried when a database context exists, a
        // rule string was given and matching is enabled.
        if (null != dbInfo && dbInfo.isSet() && null != inputTZStr && !inputTZStr.isEmpty() && Configuration.NTS_CALENDAR_TIMEZONE_MATCHING.getBoolean()) {
           String usersDefaultTZStr = EventUtil.getTimeZoneStr(dbInfo.getTravelerUser(), dbInfo.getServer(), dbInfo.getPath());
           if (null != usersDefaultTZStr && !usersDefaultTZStr.isEmpty() && timeZoneStringsHaveSameRules(usersDefaultTZStr, inputTZStr)) {
              int index = usersDefaultTZStr.lastIndexOf("$ZN=");
                // Make sure the default timezone string has $ZN and there is something following it
                if (index != -1 && index < usersDefaultTZStr.length() - 4) {
                    tzid = usersDefaultTZStr.substring(index + 4);
                    if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.dca.events", "TimeZoneUtil", "generateTZID", 763, 0, "Notes default tzid found: " + tzid);
                    return tzid;
                }
           }
        }

        // If we are told about a tzid to use and no default match was found, return it
        if (null != altTZID && !altTZID.isEmpty())
           return altTZID;
        
        // A zero offset gives plain "GMT"; minutes are zero-padded, so 5 hours 5 minutes becomes
        // "GMT+5:05".
        if (hours != 0 || minutes != 0) {
            if (hours != 0)
                strHours = String.valueOf(Math.abs(hours));
            if (minutes != 0) {
                strMinutes = String.valueOf(Math.abs(minutes));
                if (Math.abs(minutes) < 10)
                    strMinutes = "0" + strMinutes;
            }
            tzid += sign + strHours + ( minutes != 0 ? (":" + strMinutes) : "");
        }
    	if(XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "TimeZoneUtil", "generateTZID", 791, 0, "generated tzid=" + tzid);
        return tzid;
    }
    
    /**
     * For events that have a device timezone make sure the ID at least matches what is present on the GMT offset
     * @param doc
     * @param cs
     * @param currentTimezoneString
     * @return the timezone string, with the device's $ZN when its rules match
     */
    public static String checkForDeviceTimzoneTZID(final Document doc, final ContentStore cs, final String currentTimezoneString) {
    	String rc_tzString = currentTimezoneString;
    	try {
    		String deviceTZStr = cs.getFieldAsString(doc, "ILNT_DeviceTZ");
    		// If we have a device timezone and we are allowed to use it, use its ZN (Timezone ID) with the $Z (GMT offset value)
			if (null != deviceTZStr && TimeZoneUtil.timeZoneStringsHaveSameRules(deviceTZStr, currentTimezoneString) && Configuration.NTS_CALENDAR_TIMEZONE_MATCHING.getBoolean()) {
				int indexOfDeviceTZID = deviceTZStr.indexOf("$ZN=");
				int indexOfServerTZID = currentTimezoneString.indexOf("$ZN=");
				// ZN needs to be present in both strings besides the rules matching
				if (indexOfDeviceTZID != -1 && indexOfServerTZID != -1) {
					String deviceTZID = deviceTZStr.substring(indexOfDeviceTZID + 4); // 4 is for $ZN=
					// Using the current GMT offset tz rules, apply the device's ZN so if this is a Java timezone it can later be mapped properly
					rc_tzString = currentTimezoneString.substring(0, indexOfServerTZID + 4) + deviceTZID;
				}
			}
		} catch (Exception ex) {
			if(XLog.isLoggable(XLog.FINEST))
	            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "TimeZoneUtil", "checkForDeviceTimzoneTZID", 827, 0, "Error trying to check for device timezone string", ex);
		}
    	
    	return rc_tzString;
    }
}
