package com.pelrara.sync.TSS.SyncMLServer.tss.conversion;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.Action.UpdateTask;
import com.pelrara.sync.TSS.SyncMLServer.imc.ICal;
import com.pelrara.sync.TSS.SyncMLServer.imc.ICalEntity;
import com.pelrara.sync.TSS.SyncMLServer.imc.IProperty;
import com.pelrara.sync.TSS.SyncMLServer.imc.ITodo;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.TimeZoneUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class ConvertTSSICalRFC2445 extends ConvertTSSICal {

	public static final String MIMETYPE = "ical/rfc2445";

	/**
	 * Renders the record as an iCal event first, so the returned body always starts with that
	 * event text as its calendar part.
	 */
	public static String toICalEventMultipart(ActionObject ao, Map ctcap,
	        DeviceType deviceType, TimeZone prefTimeZone) throws IOException {
		return toICalMultipart(ao, ctcap, toICalEvent(ao, ctcap, deviceType,
		        prefTimeZone));
	}

	public static String toICalTodoMultipart(ActionObject ao, Map ctcap,
	        DeviceType deviceType, TimeZone prefTimeZone) throws IOException {
		return toICalMultipart(ao, ctcap, toICalTodo(ao, ctcap, deviceType,
		        prefTimeZone));
	}

	/**
	 * Builds the whole body in one byte buffer: MIME headers, a text/calendar part holding evt,
	 * optional attachment parts, then the closing delimiter. Attachment parts are written only
	 * when ctcap has an ATTACH key and the session's attachment max size is nonzero; otherwise the
	 * result holds the calendar part alone.
	 */
	public static String toICalMultipart(ActionObject ao, Map ctcap, String evt)
	        throws IOException {
		String rt = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Random rand = new Random();
		// A random long plus the current time string makes the boundary unlikely to appear inside
		// any part's data.
		String boundary = "multipart-mixed-boundary-" + rand.nextLong() + "-"
		        + StringUtil.getCurrentTimeString(true);
		byte[] separator = ("\r\n--" + boundary + "\r\n").getBytes("US-ASCII");
		// The closing delimiter ends in "--", which marks the end of the multipart body, unlike
		// the separator written before each part.
		byte[] terminator = ("\r\n\r\n--" + boundary + "--\r\n")
		        .getBytes("US-ASCII");
		byte[] useByte = null;
		byte[] bContentType = null;
		byte[] bEncoding = null;

		byte[] headers = ("MIME-Version: 1.0\r\n"
		        + "Content-Type: multipart/mixed;\r\n" + " boundary=\""
		        + boundary + "\"\r\n").getBytes("US-ASCII");
		baos.write(headers);
		baos.write(separator);

		// First part
		useByte = ("Content-Type: text/calendar; charset=UTF-8\r\n"
		        + "Content-Transfer-Encoding: 7Bit\r\n\r\n")
		        .getBytes("US-ASCII");
		baos.write(useByte);
		useByte = evt.getBytes("UTF-8");
		baos.write(useByte);

		if (ctcap.containsKey("ATTACH")
		        && Dispatch.getDispatchThreadData().getCAFSession().
		                getAttachmentMaxSize() != 0) {

			TSSEvent event = null;
			// Only the "Event" and "Task" info types give an event; any other type leaves event
			// null, so no attachment parts are written.
			if ("Event".equals(ao.getInfoType())) {
				UpdateEvent ue = new UpdateEvent(ao);
				event = ue.getEventData(null);
			} else if ("Task".equals(ao.getInfoType())) {
				UpdateTask ut = new UpdateTask(ao);
				event = ut.getTaskData(null);
			}

			if (event != null) {
				List<TSSEvent> eventList = new ArrayList<TSSEvent>();
				// The master record comes first, then each exception that has valid attachments,
				// so shared attachments take their headers from the earliest record.
				if (event.isValidAttachment()) {
					eventList.add(event);
				}
				if (event.getExceptionCount() > 0) {
					for (int i = 0; i < event.getExceptionCount(); i++) {
						if (event.getException(i).isValidAttachment()) {
							eventList.add(event.getException(i));
						}
					}
				}

				if (!eventList.isEmpty()) {
					List<String> referenceIds = new ArrayList<String>();
					Iterator<TSSEvent> attchList = eventList.iterator();
					while (attchList.hasNext()) {
						TSSEvent attchlist = attchList.next();
						if (attchlist.isValidAttachment()) {
							List<AttachmentObj> attachmentList = attchlist
							        .getAttachments();
							if (null == attachmentList || attachmentList.isEmpty()) {
								continue;
							}
							Iterator<AttachmentObj> iterator
							        = attachmentList.iterator();

							while (iterator.hasNext()) {
								AttachmentObj attachment = iterator.next();
								String refId
								        = attachment.getReferenceId();
								// A reference id is written only once. For example, if the master
								// has A and an exception has A and B, the parts are A and B.
								if (referenceIds.contains(refId)) {
									continue;
								}
								baos.write(separator);
								String mType = attachment.getMimeType();

								if (mType != null && mType.length() > 0) {
									bContentType = ("Content-Type: "
									        + mType + "\r\n")
									        .getBytes("US-ASCII");
								} else {
									bContentType = ("Content-Type: "
									        + "application/octet-stream\r\n")
									        .getBytes("US-ASCII");
								}

								baos.write(bContentType);

								String contentID = "Content-ID: "
								        + refId + "\r\n";
								baos.write(contentID.getBytes("US-ASCII"));
								// Attachment data is not inlined; name it by reference id
								if (attachment.isStreamable()
								        || !attachment.hasData()) {
									String xIBM
									        = "X-IBM-AttachmentName: "
									        + refId + "\r\n";
									baos.write(xIBM.getBytes("US-ASCII"));
								}
								// Written as UTF-8, unlike the other headers, because it carries
								// the attachment's file name.
								String contentDis = "Content-Disposition"
								        + ": "
								        + (attachment.getIsEmbedded() ? "inline"
								                : "attachment")
								        + "; filename=\""
								        + attachment
								        .getEncodedName() + "\"; size="
								        + attachment.getSize() + "\r\n";
								baos.write(contentDis.getBytes("UTF-8"));

								// Each header block ends with a blank line, which separates the
								// part headers from the part body.
								if (AttachmentObj.AttachmentEncoding.BASE64
								        == attachment.getEncoding()) {
									bEncoding = ("Content-Transfer-Encoding: base64 "
									        + "\r\n\r\n").getBytes("US-ASCII");
								} else {
									bEncoding = ("Content-Transfer-Encoding: 7Bit "
									        + "\r\n\r\n").getBytes("US-ASCII");
								}

								baos.write(bEncoding);

								// Streamable attachments and those without data get headers only
								// and an empty body; their name is sent in the header above
								// instead.
								if (!attachment.isStreamable()
								        && attachment.hasData()) {

									if (AttachmentObj.AttachmentEncoding.BASE64
									        == attachment.getEncoding()) {
										baos.write(Base64.encode(attachment
										        .getData()).
										        getBytes("US-ASCII"));
									} else {
										baos.write(attachment.getData());
									}
								}
								// The id is recorded after the part is written, so any later
								// attachment with the same id is skipped.
								referenceIds.add(refId);
							}
						}
					}
				}
			}
		}

		baos.write(terminator);
		rt = new String(baos.toByteArray(), "UTF-8");
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
			        "ConvertTSSICalRFC2445",
			        "toICalMultipart", 219, 0, rt);
		}
		return rt;
	}

	public static UpdateTask fromITodoMultipart(ITodo itodo,
	        DeviceRecordID deviceRecordID, TSSDate recordModTime,
	        String folder, TimeZone prefTimezone, Map ctcap,
	        DeviceType deviceType, List<AttachmentObj> attachments)
	        throws IOException {

		TSSEvent task = new TSSEvent();
		String value;
		ICal ical = itodo.getICal();
		TimeZone tz = prefTimezone;
		Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		Property prop;
		int t;

		// A mod time supplied by the caller wins; otherwise LAST-MODIFIED is parsed in
		// prefTimezone, and if that is absent a default TSSDate is used.
		if (recordModTime == null) {
			value = itodo.getSimpleProperty("LAST-MODIFIED");
			if (value != null) {
				recordModTime = new TSSDate(Property.Dates.getDateValue(value,
				        prefTimezone));
			} else {
				recordModTime = new TSSDate();
			}
		}

		task.setIsAllDay(true);

		prop = itodo.getSingleProperty("DTSTART");
		if (prop != null) {
			// The TZID of DTSTART sets the zone that is also used for DUE, COMPLETED and the
			// task's time zone object, with prefTimezone as the fallback.
			tz = getTimeZone(ical, prop.getSimpleParameter("TZID"));
			if (tz == null) {
				tz = prefTimezone;
			}

			value = prop.getValue();

			// Only the day part is kept. "YYYYMMDDThhmmss" becomes "YYYYMMDDT120100", and a value
			// with no 'T', or a 'T' at index 0, gets the suffix added to the whole text.
			t = value.indexOf('T');
			StringBuilder val;
			if (t > 0) {
				val = new StringBuilder(14);
				val.append(value.substring(0, t));
				val.append("T120100");
			} else {
				val = new StringBuilder(value);
				val.append("T120100");
			}

			task.setStartDateTime(new TSSDateFormat(Property.Dates.
			        getDateValue(val.toString(), tz), reUse));
			task.setHasStartDate(true);
		}

		value = itodo.getSimpleProperty("DUE");
		if (value != null) {
			// tz can still be null here only when prefTimezone itself is null.
			if (tz == null) {
				tz = prefTimezone;
			}

			t = value.indexOf('T');
			StringBuilder val;
			if (t > 0) {
				val = new StringBuilder(14);
				val.append(value.substring(0, t));
				val.append("T120100");
			} else {
				val = new StringBuilder(value);
				val.append("T120100");
			}

			task.setDueDateTime(new TSSDateFormat(Property.Dates.getDateValue(
			        val.toString(), tz), reUse));
		}

		if (tz == null) {
			tz = prefTimezone;
		}

		// Set after DTSTART and DUE are read, so the object reflects the TZID of DTSTART when one
		// exists.
		task.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(tz));

		value = itodo.getSimpleProperty("COMPLETED");
		if (value != null) {
			t = value.indexOf('T');
			StringBuilder val;
			if (t > 0) {
				val = new StringBuilder(14);
				val.append(value.substring(0, t));
				val.append("T120100");
			} else {
				val = new StringBuilder(value);
				val.append("T120100");
			}

			task.setCompletedDateTime(new TSSDateFormat(Property.Dates.
			        getDateValue(val.toString(), tz), reUse));
			// Status 2 marks the task completed. Status 1 is lowered to 0 below when
			// PERCENT-COMPLETE is absent, so the final values are 2 (completed), 1 (has a
			// percentage) or 0 (neither).
			task.setStatus((byte) 2);
		} else {
			task.setStatus((byte) 1);
		}

		// The shared parent helpers take the already chosen tz and the attachment list, so the
		// zone must be settled before these calls.
		fromICalEntity(itodo, task, tz, ctcap, deviceType, false, false, reUse, attachments);
		fromIRecurring(itodo, ical, task, tz, ctcap, deviceType, false, attachments);

		// value keeps PERCENT-COMPLETE until the end of the method. fromICalEXTMultipart uses its
		// own local, so this value is not overwritten.
		value = itodo.getSimpleProperty("PERCENT-COMPLETE");
		if (value == null && task.getStatus() == 1) {
			task.setStatus((byte) 0);
		}

		UpdateTask ao = new UpdateTask(deviceRecordID, recordModTime, folder,
		        task);
		// Extension fields are stored as field pairs on the UpdateTask rather than on the task, so
		// this call must follow its construction.
		fromICalEXTMultipart(itodo, ao, ctcap);

		if (value != null) {
			ao.addFieldPair(-200,
			        new RawValue(value));
		}

		return ao;
	}

	/**
	 * Extracts common and X- (extension) properties from the input ICalEntity
	 * and places them in the output ActionObject. Multipart variant
	 *
	 * @param entity the input iCal Event, Alarm, etc.
	 * @param ao the output ActionObject.
	 * @param ctcap the device capabilities; X- properties listed there are copied
	 */
	private static void fromICalEXTMultipart(ICalEntity entity,
	        ActionRecord ao, Map ctcap) {
		String value;

		// Add other common properties
		value = entity.getSimpleProperty("URL");
		if (value != null) {
			ao.addFieldPair(-30, new RawValue(value));
		}
		value = entity.getSimpleProperty("COMMENT");
		if (value != null) {
			ao.addFieldPair("Comment", new RawValue(value));
		}

		value = entity.getSimpleProperty("UID");
		if (value != null) {

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
				        "ConvertTSSICalRFC2445",
				        "fromICalEXTMultipart", 391, 0,
				        "fromICalEXT UID=" + value);
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
				        "ConvertTSSICalRFC2445",
				        "fromICalEXTMultipart", 392, 0,
				        "isBase64=" + Base64.isBase64Guess(value));
			}
			// A UID that looks like Base64 is stored decoded; any other UID is stored as is.
			if (Base64.isBase64Guess(value)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS."
					        + "SyncMLServer.tss.conversion",
					        "ConvertTSSICalRFC2445",
					        "fromICalEXTMultipart", 395, 0,
					        "TSW or IBM_SYNC_CLIENT & isBase64;UID encoded="
					        + value);
				}
				ao.addFieldPair("UID",
				        new RawValue(Base64.decode(value)));
			} else {
				ao.addFieldPair("UID", new RawValue(value));
			}

		}

		value = entity.getSimpleProperty("CATEGORIES");
		if (value != null) {
			ao.addFieldPair("Category",
			        new RawValue(value));
		}

		// Add any other X-IBM extensions, etc.
		value = entity.getSimpleProperty("STATUS");
		if (value != null) {
			ao.addFieldPair(-208, new RawValue(value));
		}

		// Without ctcap, only the common properties above are copied.
		if (ctcap == null) {
			return;
		}
		// Only ctcap keys that start with "X-" and that the entity holds are copied, each under
		// its own property name.
		for (Iterator i = ctcap.keySet().iterator();
		        i.hasNext();) {
			String propname = (String) i.next();
			if (!propname.startsWith("X-")) {
				continue;
			}
			value = entity.getSimpleProperty(propname);
			if (value == null) {
				continue;
			}
			ao.addFieldPair(propname, new RawValue(value));

			if (!XLog.isLoggable(XLog.FINEST)) {
				continue;
			}

			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
			        "ConvertTSSICalRFC2445",
			        "fromICalEXTMultipart", 430, 0,
			        "getting extension parameter:" + propname);

		}

		return;
	}

	/**
	 * Adds an ATTACH property referencing the content id of each attachment
	 * in the list to the iCal entity.
	 * <p>
	 * @param entity - the iCal entity to add the properties to.
	 * @param attachmentList - the attachments
	 */
	protected static void toIAttach2(ICalEntity entity, List<AttachmentObj> attachmentList) {

		if (null == attachmentList || attachmentList.isEmpty()) {
			return;
		}

		Property prop;
		StringBuilder attachIDs;
		Iterator<AttachmentObj> iterator = attachmentList.iterator();

		while (iterator.hasNext()) {
			AttachmentObj attachment = iterator.next();
			if (null == attachment) {
				continue;
			}
			// One ATTACH property per non-null attachment, in list order, with no filtering of
			// repeated reference ids.
			prop = new IProperty(entity, "ATTACH");
			attachIDs = new StringBuilder();
			attachIDs.append("CID: ").append(attachment.getReferenceId());

			if (attachIDs.length() > 0) {
				prop.setValue(attachIDs.toString());
				entity.addProperty(prop);
			}

		} // Attachment while ends here

		return;
	}

	/**
	 * Links attachments to the event by matching each ATTACH value against each attachment's
	 * reference id, which is the reverse of toIAttach2.
	 */
	protected static void addEventAttachments(TSSEvent event,
	        Property[] attachCIDs, List<AttachmentObj> attachmentList) {
		// match content-id in MIME header with ATTACH property
		String cidValue = null;
		String name;
		int index;
		Property cid;

		for (AttachmentObj attach : attachmentList) {
			for (int i = 0; i < attachCIDs.length; i++) {
				cid = attachCIDs[i];
				cidValue = cid.getValue();
				// Only the text after the first colon is compared, with both sides trimmed. For
				// example, "CID: abc" yields " abc" and matches reference id "abc". Properties
				// with no colon are ignored.
				index = cidValue.indexOf(':');
				if (index != -1) {
					name = cidValue.substring(index + 1);
					if (name.trim().equals(attach.getReferenceId().trim())) {
						// An attachment that matches more than one ATTACH property is added once
						// per match.
						event.addAttachment(attach);
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
							        "ConvertTSSICalRFC2445",
							        "addEventAttachments", 481, 0,
							        "Add to TSSEvent attachment: name="
							        + attach.getName()
							        + ", RefID="
							        + attach.getReferenceId());
						}
					}
				}
			}
		}

		return;
	}

}
