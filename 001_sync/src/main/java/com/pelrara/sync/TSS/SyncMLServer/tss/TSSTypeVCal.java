/*
 * Converts vCalendar 1.0 items to and from Event and Task records, and lets a device sync both
 * through one virtual EventTask type. Incoming data is parsed once into a VCal. The requested info
 * type then picks whether ConvertTSSVCal reads the calendar's events or its first to-do. Outgoing
 * records are rendered by info type into string data. Both directions read the time zone from the
 * preference map under "!TimezoneID" and fall back to the JVM default.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.SyncMLServer.imc.VCal;
import com.pelrara.sync.TSS.SyncMLServer.imc.VEvent;
import com.pelrara.sync.TSS.SyncMLServer.imc.VParser;
import com.pelrara.sync.TSS.SyncMLServer.imc.VTodo;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSVCal;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;
import java.util.TimeZone;

import javax.activation.MimeType;

import org.w3c.dom.Element;

class TSSTypeVCal extends TSSType {
	String mimeType() { return "text/x-vcalendar"; }
	String verCT() { return "1.0"; }
    String[] infoTypes() { return new String[] {"Event", "Task"}; }
    String[] virtualInfoTypes() { 
        return new String[] {"Event", "Task", "EventTask" }; 
    }
	boolean serverPref() { return true; }

    /**
     * Only EventTask is split here, into two real pairs: Event in the fixed "Events" folder and
     * Task in the virtual folder given; any other type goes to the superclass. For example,
     * ("EventTask", "Calendar") yields {{"Event","Events"},{"Task","Calendar"}}.
     */
    String[][] infoTypesAndFoldersFromVirtual(String virtualInfoType,
            String virtualFolder, DeviceType devType) {
        if (! "EventTask".equals(virtualInfoType)) {
            return super.infoTypesAndFoldersFromVirtual
                (virtualInfoType, virtualFolder, devType);
        }
        return new String [][] {
                new String[] { "Event", "Events" },
                new String[] { "Task", virtualFolder } };
    }
	
	ActionRecord toActionRecord(String serverURI, String infoType, String folder,
				  SyncItem item, DeviceRecordID id, TSSDate modTime,
				  MimeType mimeType,
				  boolean isAdd, Map ctcap, Map prefItems, DeviceType devType)
				throws IOException, TypeException {
	    // The preference value is cast straight to TimeZone, so the map must hold a TimeZone under
	    // this key or nothing.
	    TimeZone prefTimezone = (TimeZone)prefItems.get("!TimezoneID");
	    if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
	            "TSSTypeVCal", "toActionRecord", 81, 0, 
	            "tzid=" + prefTimezone);
	    }
	    // Stays null for string items; only binary items pass their raw bytes on to fromVEvent.
	    InputStream ical = null;
    	if (prefTimezone == null) {
    		prefTimezone = TimeZone.getDefault();
    	}
		VCal vCal;
		// String data is checked first, so an item carrying both forms is parsed from the string.
		if (item.getStringData() != null) {
			StringReader strReader = new StringReader(item.getStringData());
			vCal = VParser.parseVCal(strReader);
		} else if (item.binaryData != null) {
			ByteArrayInputStream byteInputStream = 
                new ByteArrayInputStream(item.binaryData);
			vCal = VParser.parseVCal(byteInputStream);
            // A second stream over the same bytes, separate from the one given to the parser, so
            // fromVEvent gets the raw data from its start.
            ical = new ByteArrayInputStream(item.binaryData);
		} else {
			// With neither string nor binary data the method fails with code "412" before any
			// parsing.
			throw new TypeException("412");
		}
		VEvent[] vEvents = vCal.getVEvents();
		VTodo[] vTodos = vCal.getVTodos();
		if ("Event".equals(infoType)) {
			if (vEvents != null && vEvents.length>0) {
				// The whole parsed VCal is passed, not a single event; a null result becomes a
				// TypeException with code "400".
				ActionRecord ar = 
					ConvertTSSVCal.fromVEvent(vCal, id, modTime, folder, 
				    prefTimezone, ctcap, devType, ical);
				if (ar != null) {
					return ar;
				}
				throw new TypeException("400");
			}
		} else if ("Task".equals(infoType)) {
			// Only the first to-do is converted; any further VTODO entries in the same item are
			// not read here.
			if (vTodos != null && vTodos.length>0) {
				return ConvertTSSVCal.fromVTodo(
				    vTodos[0], id, modTime, folder, prefTimezone, ctcap, devType);
			}
		} else if ("EventTask".equals(infoType)) {
			// an EventTask can come from either a VEvent or a VTodo;
			// a VEvent takes precedence and goes to the "Events" folder.
			if (vEvents != null && vEvents.length>0) {
				ActionRecord ar = 
					ConvertTSSVCal.fromVEvent(vCal, id, modTime, "Events", 
					prefTimezone, ctcap, devType, ical);
				if (ar != null) {
					return ar;
				}
				throw new TypeException("400");				
			} else if (vTodos != null && vTodos.length>0) {
				return ConvertTSSVCal.fromVTodo(
				    vTodos[0], id, modTime, folder, prefTimezone, ctcap, devType);
			}
		}
		// Reached when the type is none of the three, or when the calendar lacks the component the
		// type needs, e.g. infoType "Task" with only a VEVENT present.
		throw new TypeException("403");

	}

	void fromActionObject(String serverURI, String infoType, String folder,
								ActionObject ao, SyncItem item,
								Map ctcap, Map prefItems, 
								String requestCharset, DeviceType devType)
				throws IOException {
	    TimeZone prefTimezone = (TimeZone)prefItems.get("!TimezoneID");
	    if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
	            "TSSTypeVCal", "fromActionObject", 152, 0, 
	            "tzid=" + prefTimezone);
	    }
    	if (prefTimezone == null) {
    		prefTimezone = TimeZone.getDefault();
    	}
		// The branch follows the record's own info type, not the infoType argument, so Event and
		// Task records are rendered even under the virtual EventTask type.
		if ("Event".equals(ao.getInfoType())) {
			item.setStringData(
				ConvertTSSVCal.toVCalEvent(
					ao, ctcap, devType, prefTimezone));
		} else if ("Task".equals(ao.getInfoType())) {
			item.setStringData(
				ConvertTSSVCal.toVCalTodo(
					ao, ctcap, devType, prefTimezone));
		} else {
			// Any other record type ends in an IOException and leaves the item's data unchanged.
			throw new IOException("unrecognized infoType:" + infoType);
		}
	}

	/**
	 * ConvertTSSVCal fills asf with the supported field names and also gets the device's ctcap.
	 */
	void setFields(Map ctcap, Collection<String> asf) {
		ConvertTSSVCal.getFields(asf, ctcap);
	}
	void addProperties(Element ds, DeviceType devType) {
		Element ctcap = DevInfDTD.DTD.makeSubelement(ds,
				"CTCap", "syncml:devinf");
		DevInfDTD.DTD.makeSubelement(ctcap, "CTType", "syncml:devinf", 
				mimeType());
		DevInfDTD.DTD.makeSubelement(ctcap, "VerCT", "syncml:devinf", 
				verCT());
		
		Element prop;
		
		// Each ValEnum child lists one value the property may take; BEGIN and END accept the
		// calendar wrapper and both component kinds.
		prop = DevInfDTD.makeProperty(ctcap, "BEGIN");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"VCALENDAR");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"VEVENT");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"VTODO");
		
		prop = DevInfDTD.makeProperty(ctcap, "END");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"VCALENDAR");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"VEVENT");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"VTODO");
		
		prop = DevInfDTD.makeProperty(ctcap, "VERSION");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				verCT());
		
		// These properties are listed by name alone, with no enumerated values.
		DevInfDTD.makeProperty(ctcap, "DTSTART");
		DevInfDTD.makeProperty(ctcap, "DTEND");
		DevInfDTD.makeProperty(ctcap, "DESCRIPTION");
		DevInfDTD.makeProperty(ctcap, "SUMMARY");
		DevInfDTD.makeProperty(ctcap, "LOCATION");
		DevInfDTD.makeProperty(ctcap, "AALARM");
		DevInfDTD.makeProperty(ctcap, "DALARM");
		DevInfDTD.makeProperty(ctcap, "MALARM");
		DevInfDTD.makeProperty(ctcap, "PALARM");
		DevInfDTD.makeProperty(ctcap, "ATTENDEE");
		DevInfDTD.makeProperty(ctcap, "CATEGORIES");
		DevInfDTD.makeProperty(ctcap, "COMPLETED");
		
		prop = DevInfDTD.makeProperty(ctcap, "CLASS");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"PUBLIC");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"PRIVATE");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"CONFIDENTIAL");
		
		DevInfDTD.makeProperty(ctcap, "DAYLIGHT");
		DevInfDTD.makeProperty(ctcap, "TZ");
		DevInfDTD.makeProperty(ctcap, "DUE");
		DevInfDTD.makeProperty(ctcap, "EXDATE");
		DevInfDTD.makeProperty(ctcap, "RRULE");
		DevInfDTD.makeProperty(ctcap, "LAST-MODIFIED");
		DevInfDTD.makeProperty(ctcap, "PRIORITY");
		DevInfDTD.makeProperty(ctcap, "STATUS");
		DevInfDTD.makeProperty(ctcap, "UID");
		DevInfDTD.makeProperty(ctcap, "URL");
		// X-RECURRENCE-ID is advertised only when the device type reports itself as Symbian.
		if (devType.isSymbianDevice()) { DevInfDTD.makeProperty(ctcap, "X-RECURRENCE-ID");	}
	}

}
