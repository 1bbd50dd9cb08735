package com.pelrara.sync.dca.access;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * OutOfOfficeObj stores and sets the various fields of 
 * Out Of Office.
 *
 */
public final class OutOfOfficeObj 
{
   private int m_state = 0;   	    	    				//Enable or disable agent
   private String m_subject = " ";     						//The subject line of the reply
   private String m_firstLine = null;						//The first line of the reply
   private String m_body = " ";       						//The body text to send in reply
   private String m_startTime;    	   						//Start Date and Time
   private String m_endTime;      	   						//End Date and Time
   private String m_timeZone = "";								//Time Zone
   private int m_external = 0;								//0 include internal recipients 1 exclude
   private int m_indefinite = 0;								//flag : 0, informs EndTime is valid
   private int m_displayHours = 0;							//time of immediate hours
   private String m_bodytype = "TEXT"; // Default type
   private final String m_usercn;
   private final String m_mailserver;
   private final String m_mailfile;

   /**
    * Constructor
    * 
    * @param userCN The user name
    * @param homeMailServer The home mail server name
    * @param homeMailFile The home mail file name
    */
   public OutOfOfficeObj(String userCN, String homeMailServer, String homeMailFile) {
	   m_usercn = userCN;
	   m_mailserver = homeMailServer;
	   m_mailfile = homeMailFile;
   }
   
   /**
    * getUserCN
    * 
    * @return The user name
    */
   public String getUserCN() {
	   return m_usercn;
   }

   /**
    * getMailServer
    * 
    * @return The home mail server name
    */
   public String getMailServer() {
	   return m_mailserver;
   }

   /**
    * getMailFile
    * 
    * @return The home mail file name
    */
   public String getMailFile() {
	   return m_mailfile;
   }

   /**
    * getState
    * 
    * @return System state
    */
   public int getState() {
      return m_state;
   }
   
   /**
    * getSubject
    * 
    * @return The subject
    */
   public String getSubject() {
      return m_subject;
   }
   
   /**
    * getFirstLine
    * 
    * @return The text that appears in the first line in the body (if present)
    */
   public String getFirstLine() {
	   return m_firstLine;
   }
   
   /**
    * getBody
    * 
    * @return The body
    */
   public String getBody() {
      return m_body;
   }
   
   /**
    * getStartTime
    * 
    * @return The start timestamp
    */
   public String getStartTime() {
      return m_startTime;
   }
   
   /**
    * getEndTime
    * 
    * @return The end timestamp
    */
   public String getEndTime() {
      return m_endTime;
   }
      
   /**
    * getTimeZone
    * 
    * @return The preferred time zone name
    */
   public String getTimeZone() {
      return m_timeZone;
   }
      
   /**
    * getExternal
    * 
    * @return The External flag
    */
   public int getExternal() {
      return m_external;
   }
   
   /**
    * getIndefinite
    * 
    * @return The indefinite flag
    */
   public int getIndefinite() {
      return m_indefinite;
   }
   
   /**
    * getDisplayHours
    * 
    * @return The display hours
    */
   public int getDisplayHours() {
      return m_displayHours;
   }
   
   /**
	 * getBodyType
	 * 
	 * @return The body type ("HTML" or "TEXT")
	 */
   public String getBodyType() {
	   return m_bodytype;
   }
   
   /**
    * getOutOfOffice
    * 
    * @return return the status
    */
   public int getOutOfOffice() {
      return Dispatch.getNativeAccess().getOutOfOffice(this);
   }

   /**
    * setState
    * 
    * @param state The new state
    */
   public void setState(int state) {
	  m_state = state;
   }
   
   /**
    * setSubject
    * 
    * @param subject The new subject
    */
   public void setSubject(String subject) {
	   // Null or empty input is stored as a single space, so m_subject is never null and
	   // didOtherFieldsChange can call equals on it directly.
	   m_subject = (subject != null && !subject.isEmpty() ? subject : " ");
   }

   /**
    * setFirstLine
    * 
    * @param firstLine The new value for the first line
    */
   public void setFirstLine(String firstLine) {
	   m_firstLine = firstLine;
   }
   
   /**
    * setBody
    * 
    * @param body The new body
    */
   public void setBody(String body) {
	   // Same single-space rule as the subject, which keeps m_body non-null.
	   m_body = (body != null && !body.isEmpty() ? body : " ");
   }
   
   /**
    * setStartTime
    * 
    * @param starttime The new start timestamp
    */
   public void setStartTime(String starttime) {
	   m_startTime = starttime;
   }

   /**
    * setEndTime
    * 
    * @param endtime The new end timestamp
    * @param indefinite The indefinite flag value
    */
   public void setEndTime(String endtime, int indefinite) {
	   // A null end time forces indefinite mode, so m_endTime is null exactly when m_indefinite is
	   // 1.
	   if (indefinite == 1 || endtime == null) {
		   m_endTime = null;
		   m_indefinite = 1;
	   }
	   else {
		   m_endTime = endtime;
		   m_indefinite = 0;
	   }
   }

   /**
    * setTimeZone
    * 
    * @param timezone The new preferred time zone name
    */
   public void setTimeZone(String timezone) {
	   m_timeZone = timezone;
   }

   /**
    * setExternal
    * 
    * @param external The new external state
    */
   public void setExternal(int external) {
	   m_external = external;
   }

   /**
    * setDisplayHours
    * 
    * @param displayHours The new display hours value
    */
   public void setDisplayHours(int displayHours) {
	   m_displayHours = displayHours;
   }

   /**
    * setBodyType
    * 
    * @param bodyType The new body type ("HTML", anything else means "TEXT")
    */
   public void setBodyType(String bodyType) {
	   // Any other value, including null, becomes "TEXT". A match keeps the caller's case, for
	   // example "html".
	   if ("HTML".equalsIgnoreCase(bodyType))
		   m_bodytype = bodyType;
	   else
		   m_bodytype = "TEXT";
   }
   
   /**
    * setAllFields
    * 
    * @param state The new state
    * @param subject The new subject
    * @param body The new body
    * @param external The new external state
    * @param startTime The new start timestamp
    * @param endTime The new end timestamp
    * @param indefinite The indefinite flag value
    */
   public void setAllFields(int state, String subject, String body, int external,
                            String startTime, String endTime, int indefinite) {
		setAllFields(state, subject, body, external, startTime, endTime, indefinite, 0);
   }

   /**
    * setAllFields
    * 
    * @param state The new state
    * @param subject The new subject
    * @param body The new body
    * @param external The new external state
    * @param startTime The new start timestamp
    * @param endTime The new end timestamp
    * @param indefinite The indefinite flag value
    * @param displayHours The new display hours value
    */
   public void setAllFields(int state, String subject, String body, int external,
                            String startTime, String endTime, int indefinite, int displayHours) {
      setState(state);
	   setSubject(subject);
	   setBody(body);
	   setExternal(external);
	   setDisplayHours(displayHours);

	   // The start time is set after the other fields and then the end time. setEndTime also
	   // decides the indefinite flag. This overload leaves the first line, body type and time zone
	   // as they were.
	   setStartTime(startTime);
	   setEndTime(endTime, indefinite);
   }

   public int setOutOfOffice(int state, String subject, String firstLine, String body, String bodyType, int external,
	   String startTime, String endTime, String timeZone, int indefinite) {

	   setState(state);
	   setSubject(subject);
	   setFirstLine(firstLine);
	   setBody(body);
	   setBodyType(bodyType);
	   setExternal(external);
	   setStartTime(startTime);
	   setEndTime(endTime, indefinite);
	   setTimeZone(timeZone);
	   // All fields are written to this object before the native call reads it, so the object
	   // holds the new values even if the call fails.
	   return Dispatch.getNativeAccess().setOutOfOffice(this);
   }
   
   /**
    * The first line, body type, time zone and display hours are not compared.
    */
   public boolean didOtherFieldsChange(OutOfOfficeObj oldOOO) {
      // Disabled with no start time counts as unchanged, whatever the other fields hold.
      if(m_startTime == null && m_state == 0) {
         //disabled with no start time: treated as unchanged
         return false;
      }

	   if(!m_subject.equals(oldOOO.getSubject())) {
		   return true;
	   }

	   if(!m_body.equals(oldOOO.getBody())) {
		   return true;
	   }

	   if(null != m_startTime || null != oldOOO.getStartTime()) {
		   // A null time is treated as a change when the other side is non-null. Two nulls are
		   // skipped by the outer check.
		   if(m_startTime == null || !m_startTime.equals(oldOOO.getStartTime())) {
			   return true;
		   }
	   }

	   if(null != m_endTime || null != oldOOO.getEndTime()) {
		   if(m_endTime == null || !m_endTime.equals(oldOOO.getEndTime())) {
			   return true;
		   }
	   }		
		
	   if(m_indefinite != oldOOO.getIndefinite()) {
		   return true;
	   }		
		
	   if(m_external != oldOOO.getExternal()) {
		   return true;
	   }		
		
	   return false;
   }

   /**
    * Gets the time available line to be used in an OOO email reply.  The locale and
    * time zone parameters are utilized to format the date and time properly.
    * 
    * @param locale - The locale to use in the formatting of the date/time
    * @param startDateTime - The start timestamp in a string format
    * @param endDateTime - The end timestamp in a string format
    * @param prefTZ - The preferred time zone to use
    * @return The formatted first line.
    */
   public static String getFirstLine( Locale locale, String startDateTime, String endDateTime, TimeZone prefTZ) {
      
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLentering("com.pelrara.sync.dca.access", "OutOfOfficeObj", "getFirstLine", 512, 0, 
            "Locale = " + locale,
            "startDateTime = " + startDateTime,
            "endDateTime = " + endDateTime,
            "prefTZ = " + (prefTZ == null ? "null" : prefTZ.getDisplayName()));
      }

      String firstLine = null;

      try {
         // Input times must be UTC with milliseconds, for example "2020-01-02T03:04:05.000". A
         // null start means now.
         DateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
         df.setTimeZone( TimeZone.getTimeZone("UTC"));
         Date startDate = (startDateTime != null ? df.parse(startDateTime) : new Date());
         Date endDate = (endDateTime != null ? df.parse(endDateTime) : null);

         // The cast assumes the locale's short date-time format is a SimpleDateFormat. The " z"
         // suffix appends the zone name.
         String newPattern = ((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)).toPattern();
         df = new SimpleDateFormat( newPattern.concat( " z"), locale );
         // format date and time
         df.setTimeZone(prefTZ);
         if (endDate != null) {
             firstLine = MsgResource.getDeviceMessage("NTS_OOO_ALTERNATE_AWAY", locale, df.format(startDate), df.format(endDate));
         } else {
             firstLine = MsgResource.getDeviceMessage("NTS_OOO_INDEFINITE_AWAY", locale, df.format(startDate));
         }
      } catch (ParseException pe) {
         if (XLog.isLoggable(XLog.INFO)) {
             XLog.zIMPLinfo("com.pelrara.sync.dca.access", "OutOfOfficeObj", "getFirstLine", 545, 0, 
                     "Error parsing datetime for out of office. ", pe);
         }
      }

      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLexiting("com.pelrara.sync.dca.access", "OutOfOfficeObj", "getFirstLine", 548, 0, "Formatted first line is ", firstLine);
      }

      return firstLine;
      
   }
   
   /**
    * toString
    * 
    * @return the string representation of the object
    */
   public String toString() {
      return "Out of Office" + " for user " + m_usercn +
              (m_mailserver != null ? (" on mail server " + m_mailserver) : "") +
              (m_mailfile != null ? (" with mail file " + m_mailfile) : "") +
              ": State = " + m_state +
              ", Subject=" + (null == m_subject ? "null" : m_subject.length() + " bytes") +
              ", Body=" + (null == m_body ? "null" : m_body.length() + " bytes") +
              ", StartTime = " + m_startTime + ", EndTime = " + m_endTime + ", Time Zone = " + m_timeZone +
              ", Indefinite = " + m_indefinite + " (" + (0 != m_indefinite) +
              "), External = " + m_external + " (" + (0 != m_external) + ")";
   }
}
