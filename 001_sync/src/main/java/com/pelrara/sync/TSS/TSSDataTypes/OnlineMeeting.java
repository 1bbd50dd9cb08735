/*
 * Holds the details of a calendar entry's online meeting as six public string fields, with a
 * getter and setter for each. A type code of "1", "2", "3" or "9" maps to a display name. clone
 * copies the six fields into a new object. setDocumentFields writes to a Domino document through a
 * ContentStore: it first clears the fields named in NoticeEvent.onlineMeetingFields, then stores
 * the URL and sets or removes the OnlineMeeting flag. The debugging dump masks the password.
 */
package com.pelrara.sync.TSS.TSSDataTypes;

import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.events.NoticeEvent;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ConstrainedStringBuilder;

import lotus.domino.Document;

/**
* This class stores information about an online meeting for calendar.
*/
public class OnlineMeeting implements Cloneable
{

   public String      type            = null;   // type can be one of these values: 1 - SMARTCLOUD, 2 - SAMETIME, 3 - SAMETIME CLASSIC, 9 OTHER
   public String      roomName        = null;
   public String      confPhone       = null;
   public String      confURL         = null;
   public String      meetingPW       = null;
   public String      confID          = null;

   /**
    * Codes that may be held in type; isSupportMeetingType and getMeetingTypeName compare against
    * them.
    */
   final static String LotusLiveMeeting_StType = "1";
   final static String SameTimeMeeting_StType  = "2";
   final static String SameTimeClassic_StType  = "3";
   final static String OtherOnelineMeeting_StType        = "9";

   final static String STMeetingName = "SAMETIME";
   final static String LLMeetingName = "SMARTCLOUD";
   final static String STClassicMeetingName = "SAMETIME CLASSIC";
   final static String OtherMeetingName = "OTHER";

   /**
    * Property names under the X-IBM prefix. The X-LOTUS set below has no call-in entry, and
    * neither set is read within this class.
    */
   public static final String EXT_OLM_TYPE    = "X-IBM-OLMEETING-TYPE";
   public static final String EXT_OLM_NAME    = "X-IBM-OLMEETING-NAME";
   public static final String EXT_OLM_URL     = "X-IBM-OLMEETING-URL";
   public static final String EXT_OLM_PW      = "X-IBM-OLMEETING-PASSWORD";
   public static final String EXT_OLM_CALLIN  = "X-IBM-OLMEETING-CALLIN";
   public static final String EXT_OLM_ID      = "X-IBM-OLMEETING-ID";

   public static final String EXT_LOTUS_OLM_TYPE     = "X-LOTUS-ONLINEMEETING-TYPE";
   public static final String EXT_LOTUS_OLM_NAME     = "X-LOTUS-ONLINEMEETING-ROOMNAME";
   public static final String EXT_LOTUS_OLM_URL      = "X-LOTUS-ONLINEMEETING-URL";
   public static final String EXT_LOTUS_OLM_PW       = "X-LOTUS-MEETINGPASSWORD";
   public static final String EXT_LOTUS_OLM_ID       = "X-LOTUS-ONLINEMEETING-CONFID";

   /**
    * Returns true only for "1", "2", "3" or "9". Because each constant is the receiver of equals,
    * null or any other string returns false rather than throwing.
    */
   public static boolean isSupportMeetingType( String _type ) {
       if (SameTimeMeeting_StType.equals(_type) || LotusLiveMeeting_StType.equals(_type) ||
               SameTimeClassic_StType.equals(_type) || OtherOnelineMeeting_StType.equals(_type))
           return true;
       else
           return false;
   }

   /**
    * @param _type
    *        set type as one of: 2(STMeeting) | 1(LLMeeting) | 3(ST Classic) | 9(Other)
    */
   public void setMeetingType( String _type ) {
       this.type = _type;
   }

   /**
    * @return type
    *        (STMeeting | LLMeeting | ST Classic | Other)
    */
   public String getMeetingType() {
      return this.type;
   }

   /**
    * @return type Name
    *        (STMeeting | LLMeeting | ST Classic | Other),
    *        "" if no name
    */
   public String getMeetingTypeName() {
      // For example, "3" gives "SAMETIME CLASSIC" and "9" gives "OTHER". A null type gives ""
      // rather than null.
      if (LotusLiveMeeting_StType.equals(this.type)) return LLMeetingName;
      else if (SameTimeMeeting_StType.equals(this.type)) return STMeetingName;
      else if (SameTimeClassic_StType.equals(this.type)) return STClassicMeetingName;
      else if (OtherOnelineMeeting_StType.equals(this.type)) return OtherMeetingName;
      else return "";
   }

   public void setRoomName( String room ) {
       this.roomName = room;
   }

   public String getRoomName() {
      return this.roomName;
   }

   public void setConfPhone( String phone ) {
       this.confPhone = phone;
   }

   public String getConfPhone() {
      return this.confPhone;
  }

   public void setConfURL( String __url ) {
       this.confURL = __url;
   }

   public String getConfURL() {
      return this.confURL;
   }

   public void setMeetingPW( String __pw ) {
       this.meetingPW = __pw;
   }

   public String getMeetingPW() {
      return this.meetingPW;
  }

   public void setConfID( String __id ) {
       this.confID = __id;
   }

   public String getConfID() {
      return this.confID;
  }

   /**
    * Returns a copy of this object
    */
   @Override
    public OnlineMeeting clone() {
     // Each ternary passes the same value either way, so every field is copied as is. Strings are
     // immutable, so a later setter call on either object leaves the other unchanged.
     OnlineMeeting olmClone = new OnlineMeeting();

     olmClone.setConfID   ( null != this.confID     ? this.confID   : null );
     olmClone.setMeetingPW( null != this.meetingPW  ? this.meetingPW: null );
     olmClone.setConfURL  ( null != this.confURL    ? this.confURL  : null );
     olmClone.setConfPhone( null != this.confPhone  ? this.confPhone: null );
     olmClone.setRoomName ( null != this.roomName   ? this.roomName : null );
     olmClone.setMeetingType( null != this.type     ? this.type     : null );

     return olmClone;
   }

   public void setDocumentFields( ContentStore cs, Document document )
   {
       // A null document returns at once, before any field is removed.
       if ( null == document )
           return;


       boolean olmHasData = false;
        try
        {
            // Removing every online meeting field first means values from an earlier save cannot
            // linger when this meeting carries fewer of them.
            for (String fieldName : NoticeEvent.onlineMeetingFields)
            {
                cs.checkAndRemoveField(document, fieldName);
            }

           
            // Of the six values, only the conference URL is stored, under ApptUNIDURL. A null or
            // empty URL writes nothing.
            if(null != this.getConfURL() && !this.getConfURL().isEmpty())
            {
                cs.setField(document, "ApptUNIDURL", getConfURL());
                olmHasData = true;
            }


            // The flag "1" is set only when a URL was stored. Otherwise it is removed, so the
            // document does not mark an online meeting that has no URL.
            if ( olmHasData ) 
              cs.setField(document, "OnlineMeeting","1");
            else
            {
                cs.checkAndRemoveField(document, "OnlineMeeting");
            }
            
        }
        catch (CAException cae)
        {
            // A CAException from any field operation skips the remaining steps. It is logged at
            // FINER level only and not rethrown, so the caller sees no failure and the document
            // may be left with fields partly removed.
            if(XLog.isLoggable(XLog.FINER))
                XLog.zIMPLfiner("com.pelrara.sync.TSS.TSSDataTypes", "OnlineMeeting", "setDocumentFields", 322, 0,
                        "Problem occurred while trying to store online meeting fields in event document.", cae);
        }
        
 }

   public final void getDebuggingDump (final String indent, ConstrainedStringBuilder sb)
   {
       sb.append (indent).append ("onlineMeetingType = ").append (type).append ('\n');
       sb.append (indent).append ("onlineMeetingRoom = ").append (roomName).append ('\n');
       sb.append (indent).append ("onlineMeetingCallInfo = ").append (confPhone).append ('\n');
       sb.append (indent).append ("onlineMeetingURL = ").append (confURL).append ('\n');
       sb.append (indent).append ("onlineMeetingID = ").append (confID).append ('\n');

       // The password itself is never printed: a non-empty value shows as "xxxx", and a null or
       // empty one shows as "".
       sb.append (indent).append ("onlineMeetingPW = ").append ((null == meetingPW || meetingPW.isEmpty()) ? "" : "xxxx").append ('\n');
   }
}
