package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.Action.UpdateTask;
import com.pelrara.sync.TSS.SyncMLServer.imc.ICal;
import com.pelrara.sync.TSS.SyncMLServer.imc.IEvent;
import com.pelrara.sync.TSS.SyncMLServer.imc.IJournal;
import com.pelrara.sync.TSS.SyncMLServer.imc.IParser;
import com.pelrara.sync.TSS.SyncMLServer.imc.ITodo;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSICal;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSICalRFC2445;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.MimeCodec;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.activation.MimeType;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/*
 * Implements TSS<->Device derivative for ical/rfc2445 data.
 */
class TSSTypeICalRFC2445 extends TSSTypeICal {
	/**
	 * Override the ical/rfc2445 mimetype
	 */
	@Override
	String mimeType() {
		return "ical/rfc2445";
	}

    /**
     * Convert a device SyncItem to a TSS ActionRecord.
     * SyncItem has either MIME wrapped icalendar data or raw icalendar data (String or binary).
     * Depending on the infoType, the first event, todo or journal is converted.
     * If nothing suitable is found, we throw Type exception 403.
     * @param serverURI the server URI
     * @param infoType the infotype of the record
     * @param folder the folder being synced
     * @param item the SyncItem from the parsed SyncML
     * @param id the device rec id of the record to be written to
     * @param modTime the time of the change to the record on the device
	 * @param mimeType the MIME type from SyncML
     * @param isAdd true if this is an add, not an update
     * @param ctcap ctcap map
     * @param prefItems preferences  
     * @return the ActionRecord that this method construct.
     */
	@Override
    ActionRecord toActionRecord(String serverURI, String infoType, String folder,
            SyncItem item, DeviceRecordID id, TSSDate modTime, MimeType mimeType, boolean isAdd, 
            Map ctcap, Map prefItems, DeviceType deviceType)
	throws IOException, TypeException 
    {
		// Only filled for the "Task" infoType; other infoTypes skip attachment parts, so the list
		// stays empty and is used only by the Task conversion.
		List<AttachmentObj> attachmentList = new ArrayList<AttachmentObj>();
		// Set only on the raw binary fallback path, so the event converter gets the original bytes
		// only when no MIME parsing produced a calendar.
		InputStream icalStream = null;
		TimeZone prefTimeZone = (TimeZone)prefItems.get("!TimezoneID");

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeICalRFC2445", "toActionRecord", 75, 0, "tzid="+prefTimeZone);

		// A missing "!TimezoneID" preference falls back to the JVM default zone, so the converters
		// never receive a null zone.
		if (prefTimeZone == null)
			prefTimeZone = TimeZone.getDefault();

		// null if not parsable
		ICal ical = null;

		// Only items declared as ical/rfc2445 are tried as MIME; any other type goes straight to
		// the raw parser below.
		if ("ical/rfc2445".equalsIgnoreCase(item.mimeType))
		{
			try {
				// loop through entries -- text/calendar parts are the body,
				// parts with an attachment disposition are attachments
				ByteArrayOutputStream iCalBodyBytes = new ByteArrayOutputStream();
				MimeMessage msg;
				// Binary data takes precedence over string data when both are present.
				if(null!=item.binaryData)
				{
					msg = new MimeMessage(Session.getDefaultInstance(new Properties(), 
						null), new ByteArrayInputStream(item.binaryData));
				}
				else if(null==item.getStringData())
				{
					// Neither binary nor string data: the item carries no payload and is rejected
					// with 412.
					throw new TypeException("412");
				}
				else
				{
					msg = new MimeMessage(Session.getDefaultInstance(new Properties(), 
						null), new ByteArrayInputStream(item.getStringData().getBytes()));
				}
				// A non-multipart message is treated as a single calendar body and written out
				// whole.
				if (!msg.isMimeType("multipart/mixed"))
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeICalRFC2445", "toActionRecord", 165, 0, "ical/rfc2245 but not multipart/mixed, type=" + msg.getContentType());
					
					msg.getDataHandler().writeTo(iCalBodyBytes);
				}
				else
				{
					// get the body parts into a Multipart object
					MimeMultipart mmp = new MimeMultipart(msg.getDataHandler().getDataSource());
					int count = mmp.getCount();
					for(int i = 0; i < count; i++)
					{
						MimeBodyPart part = (MimeBodyPart) mmp.getBodyPart(i);
						if(part.isMimeType("text/calendar"))
						{
							// Every text/calendar part is appended to the same buffer, so several
							// calendar parts are parsed as one concatenated stream.
							part.getDataHandler().writeTo(iCalBodyBytes);
						}
						else if(null != part.getDisposition() && part.getDisposition().contains("attachment"))
						{
							String partFileName = MIMEUtil.getFileNameFromMimePart(part);
							if("Task".equals(infoType))
							{
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								AttachmentObj attachment = new AttachmentObj();
								// get file name
								if (null != partFileName && partFileName.startsWith("=?"))
								{
									attachment.setEncodedName(partFileName);
								}
								else
								{
									attachment.setName(partFileName);
								}
								attachment.setMimeType(MimeCodec.getMimeTypeFromContentType(part.getContentType()));
								// set encoding
								attachment.setEncoding(AttachmentObj.AttachmentEncoding.parse(part.getEncoding()));
								// get the uid from the content ID
								attachment.setReferenceId(part.getContentID());
								// get the content
								part.getDataHandler().writeTo(bytes);
								attachment.setData(bytes.toByteArray());
								// set attachment size
								attachment.setSize(bytes.size());
								// add to the list
								attachmentList.add(attachment);
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeICalRFC2445", "toActionRecord", 148, 0,
										"Attachment from device: name=" + partFileName + 
											", size=" + bytes.size());
							}
							else
							{
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeICalRFC2445", "toActionRecord", 152, 0,
										"Skipping attachment from device: name=" + partFileName);
							}
						}
						else
						{
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeICalRFC2445", "toActionRecord", 157, 0,
									"Skipping unexpected MIME part with type=" + part.getContentType() +
										", disposition=" + part.getDisposition() +
										", contentID=" + part.getContentID());
						}
					}
				}
				
                // An empty body leaves ical null, which triggers the raw-data fallback below.
                if (iCalBodyBytes.size() > 0)
                {
                    ical = IParser.parseICal(new ByteArrayInputStream(iCalBodyBytes.toByteArray()));
                }
                else
                {
                    if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeICalRFC2445", 
                                    "toActionRecord", 174, 0, "ical/rfc2445 Body is empty.");
                }
            } catch (MessagingException e) {
                // A MIME parse failure is logged and swallowed so that the raw fallback can still
                // try the same payload.
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeICalRFC2445", 
                            "toActionRecord", 179, 0, e);
            }
		} 
		
		//parse as MIME failed, try IParser on raw data
		if(null==ical)
		{
			// In the fallback, string data takes precedence over binary, which is the reverse of
			// the order used in the MIME branch.
			if(null!=item.getStringData())
			{
				ical = IParser.parseICal(new StringReader(item.getStringData()));
			}
			else if(null!=item.binaryData)
			{
				icalStream = new ByteArrayInputStream(item.binaryData);
				// A separate stream is created for parsing because icalStream itself is passed on
				// to the event converter.
				ical = IParser.parseICal(new ByteArrayInputStream(item.binaryData));
			}
			else
			{
				throw new TypeException("412");
			}
		}

		if (ical != null)
		{
			// Only the first component of the matching kind is converted; any further ones are
			// ignored.
			IEvent[] events = ical.getEvents();
			ITodo[] todos = ical.getTodos();
			IJournal[] journals = ical.getJournals();
			
			if ("Event".equals(infoType))
			{
				if (events != null && events.length > 0)
				{
					ActionRecord updateEvent = ConvertTSSICal.fromIEvent(events[0], 
						id, modTime, folder, prefTimeZone, ctcap, deviceType, icalStream);
					if (updateEvent != null)
						return updateEvent;
					else
						throw new TypeException("400");
				}
			}
			else if ("Task".equals(infoType))
			{
				if (todos != null && todos.length > 0){
					// converts the todo together with the collected attachments
					return ConvertTSSICalRFC2445.fromITodoMultipart(todos[0], 
						id, modTime, folder, prefTimeZone, ctcap, deviceType, attachmentList);
				}
			}
			else if ("Note".equals(infoType))
			{
				if (journals != null && journals.length > 0)
					return ConvertTSSICal.fromIJournal(journals[0], id, modTime, folder, prefTimeZone, ctcap);
			}
			else if ("EventTask".equals(infoType))
			{
				if (events != null && events.length > 0)
				{
					// EventTask events are always converted into the "Events" folder, whatever
					// folder is being synced.
					ActionRecord updateEvent = ConvertTSSICal.fromIEvent(events[0], id, modTime, "Events", prefTimeZone, ctcap, deviceType, icalStream);
					if (updateEvent != null)
						return updateEvent;
					else
						throw new TypeException("400");
				}
				else if (todos != null && todos.length > 0)
				{
					return ConvertTSSICal.fromITodo(todos[0], id, modTime, folder, prefTimeZone, ctcap, deviceType);
				}
			}
		}
		
		// Reached when nothing parsed, or when the parsed calendar has no component matching
		// infoType.
		throw new TypeException("403");
	}
	
    /**
     * Convert the ActionObject to device SyncItem. 
     * Check the infoType of the object to figure out which one of the overloaded
     * toICalxxx() functions to call.
     */
    @Override
    void fromActionObject(String serverURI, String infoType, String folder, ActionObject ao,
            SyncItem item, Map ctcap, Map prefItems, 
            String requestCharset, DeviceType deviceType)
    throws IOException 
    {
        TimeZone prefTimeZone = (TimeZone)prefItems.get("!TimezoneID");

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeICalRFC2445", "fromActionObject", 276, 0, "tzid="+prefTimeZone);

		if (prefTimeZone == null)
			prefTimeZone = TimeZone.getDefault();
        
        if ("Event".equals(ao.getInfoType()))
        {
            // The time zone is set on the wrapped TSSEvent before conversion so that the converter
            // sees the device preference.
            UpdateEvent event = new UpdateEvent(ao);
            TSSEvent data = event.getEventData(null);
            data.setPrefTimeZone(prefTimeZone);
            // An exact match, case-sensitive, unlike the case-insensitive check in toActionRecord;
            // other mime types get plain, non-multipart iCalendar.
            if ("ical/rfc2445".equals(item.mimeType))
            {
            	item.setStringData(ConvertTSSICalRFC2445.toICalEventMultipart(ao, ctcap, deviceType, prefTimeZone));
            }
            else
            {
            	item.setStringData(ConvertTSSICal.toICalEvent(ao, ctcap, deviceType, prefTimeZone));
            }
        } 
        else if ("Task".equals(ao.getInfoType()))
        {
            UpdateTask task = new UpdateTask(ao);
            TSSEvent data = task.getTaskData(null);
            data.setPrefTimeZone(prefTimeZone);
            // Tasks are always produced as multipart, whatever mime type the item has.
            item.setStringData(ConvertTSSICalRFC2445.toICalTodoMultipart(ao, ctcap, deviceType, prefTimeZone));
        }
        else if ("Note".equals(ao.getInfoType()))
        {
            item.setStringData(ConvertTSSICal.toICalNote(ao, ctcap));
        } 
        else
        {
            // Reached for any infoType other than Event, Task or Note.
            throw new IOException("unrecognized infoType:" + ao.getInfoType());
        }
    }
}
