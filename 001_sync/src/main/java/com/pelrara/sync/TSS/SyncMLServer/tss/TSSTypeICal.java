/*
 * Translates between iCalendar text/calendar items and the server's action records for events,
 * tasks and notes, and describes this type's capabilities to the client. Incoming items are parsed
 * into an ICal, the first component matching the requested info type is handed to ConvertTSSICal,
 * and a TypeException carrying a code string is raised when nothing fits. Outgoing records are
 * rendered as iCalendar text by the same converter, chosen by the record's own info type. Both
 * directions read the preferred timezone from prefItems under "!TimezoneID" and fall back to the
 * JVM default zone. The virtual "EventTask" type splits into events in the "Events" folder and
 * tasks in the caller's folder.
 */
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
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSICal;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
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

/**
 * TSS type for text/calendar (iCalendar 2.0), handling events, tasks and notes,
 * plus the virtual info type "EventTask".
 */
class TSSTypeICal extends TSSType
{
	/** {@inheritDoc} */
	@Override String mimeType() { return "text/calendar"; }

	/** {@inheritDoc} */
	@Override String verCT() { return "2.0"; }
	
	/** {@inheritDoc} */
	@Override String[] infoTypes() { return new String[] { "Event", "Task", "Note" }; }
	
	/** {@inheritDoc} */
	@Override String[] virtualInfoTypes() { return new String[] { "Event", "Task", "Note", "EventTask" }; }

	
	/** {@inheritDoc} */
	@Override boolean serverPref() { return false; }

	
	/** Support for converting from iCalendar mimetype into an ActionRecord. */
	@Override ActionRecord toActionRecord( String serverURI, String infoType, String folder, SyncItem si, DeviceRecordID drid,
					TSSDate lmt, MimeType mt, boolean isAdd, Map ctcap, Map prefItems, DeviceType dt )
	                throws IOException, TypeException
	{
		// Convert from the preferred timezone
		TimeZone to = (TimeZone) prefItems.get( "!TimezoneID" );
		// The timezone is logged before the default is applied, so a logged null means the
		// preference was absent.
		if ( XLog.isLoggable( XLog.FINEST ) )
		    XLog.zIMPLfinest( "com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeICal", "toActionRecord", 89, 0, "tzid="+to );

		// From here on `to` is never null. For example, with no "!TimezoneID" entry the converters
		// receive TimeZone.getDefault().
		if ( to == null ) to = TimeZone.getDefault();
		
		ICal rr = null;
		InputStream inptStream = null;
		// String data wins over binary data when both are present; an item with neither is
		// rejected with "412" before any parsing.
		if ( si.getStringData() != null ) {
            rr = IParser.parseICal( new StringReader( si.getStringData() ) );
        } else if ( si.binaryData != null ) {
        	// A second stream over the same bytes is kept for fromIEvent, apart from the one the
        	// parser consumes; for string data it stays null.
        	inptStream = new ByteArrayInputStream( si.binaryData );
            rr = IParser.parseICal( new ByteArrayInputStream( si.binaryData ) );
        } else {
            throw new TypeException( "412" );
        }
				
			// Each array may be null or empty; every branch below checks both before indexing, and
			// only element 0 is ever converted.
			IEvent[] revents = rr.getEvents();
			ITodo[] rtodo = rr.getTodos();
			IJournal[] rnotes = rr.getJournals();
			
			if ( "Event".equals( infoType ) ) {
				if ( revents!=null && revents.length>0 ) {
					// A null result from the event converter becomes a "400" exception instead of
					// falling through to "403".
					ActionRecord ar = ConvertTSSICal.fromIEvent( revents[0], drid, lmt, folder, to, ctcap, dt,inptStream );
					if ( ar != null ) return ar;
					throw new TypeException( "400" );
				}
			} else if ( "Task".equals( infoType ) ) {
				if ( rtodo != null && rtodo.length > 0 )
					return ConvertTSSICal.fromITodo( rtodo[0], drid, lmt, folder, to, ctcap, dt );
			} else if ( "Note".equals( infoType ) ) {
				if ( rnotes != null && rnotes.length > 0 )
					return ConvertTSSICal.fromIJournal( rnotes[0], drid, lmt, folder, to, ctcap );
			} else if ( "EventTask".equals( infoType ) ) {
				// Events are tried first, so an item holding both a VEVENT and a VTODO yields only
				// the event; an item with neither reaches the "403" throw.
				if ( revents != null && revents.length > 0 ) {
					// The event is filed under "Events", not the caller's folder, matching the
					// pair returned by infoTypesAndFoldersFromVirtual.
					ActionRecord ar = ConvertTSSICal.fromIEvent( revents[0], drid, lmt, "Events", to, ctcap, dt,inptStream );
					if ( ar != null ) return ar;
					throw new TypeException( "400" );
				}
				if ( rtodo != null && rtodo.length > 0 )
					return ConvertTSSICal.fromITodo( rtodo[0], drid, lmt, folder, to, ctcap, dt );
			}
		// Reached for an unknown infoType or when the requested component kind is absent, e.g.
		// infoType "Task" with only events in the calendar.
		throw new TypeException( "403" );
	}
	
	/** Support for converting from ActionObject into mimetype */
	@Override void fromActionObject( String serverURI, String infoType, String folder, ActionObject ao, 
									 SyncItem si, Map ctcap, Map prefItems, String requestCharset, DeviceType dt )
	                 throws IOException
	{
		// Convert to the preferred timezone
		TimeZone to = (TimeZone) prefItems.get( "!TimezoneID" );
		if ( XLog.isLoggable( XLog.FINEST ) )
		    XLog.zIMPLfinest( "com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeICal", "fromActionObject", 181, 0, "tzid="+to );

		// Same defaulting as in toActionRecord, so both directions fall back to the same zone.
		if ( to == null ) to = TimeZone.getDefault();
				
		// The branch follows the record's own info type, not the infoType argument.
		if ( "Event".equals( ao.getInfoType() ) ) {
			TSSEvent tssEvent = new UpdateEvent( ao ).getEventData( null );
     		tssEvent.setPrefTimeZone( to );
     		si.setStringData( ConvertTSSICal.toICalEvent( ao, ctcap, dt, to ) );
		} else if ( "Task".equals( ao.getInfoType() ) ) {
			TSSEvent tssTask = new UpdateTask( ao ).getTaskData( null );
     		tssTask.setPrefTimeZone( to );
     		si.setStringData( ConvertTSSICal.toICalTodo( ao, ctcap, dt, to ) );
		} else if ( "Note".equals( ao.getInfoType() ) ) {
            si.setStringData( ConvertTSSICal.toICalNote( ao, ctcap ) );
		} else {
            // Any other record info type ends the conversion with an IOException, and si gets no
            // new string data.
            throw new IOException( "unrecognized infoType:"+ao.getInfoType() );
        }
	}

    /**
     * Let the iCalendar converter add the fields to request
     */
    @Override void setFields( Map ctcap, Collection<String> asf )
    {
    	ConvertTSSICal.getFields( asf, ctcap );
    }

	/** Special handling for our virtual info type */
	@Override String[][] infoTypesAndFoldersFromVirtual( String virtualInfoType, String virtualFolder, DeviceType dt )
	{
		// Only "EventTask" is handled here; every other virtual type uses the base class mapping.
		if ( !"EventTask".equals(virtualInfoType) )
			return super.infoTypesAndFoldersFromVirtual( virtualInfoType, virtualFolder, dt );
		// Two pairs of info type and folder: events go to the fixed "Events" folder, tasks to the
		// folder the client asked for.
		return new String[][] { { "Event", "Events" },
							    { "Task", virtualFolder } };
	}
	
	/**
	 * Add properties for this particular TSS Type to the device info for 
	 * reporting to the client
	 */
	@Override void addProperties( Element ds, DeviceType specificDevice )
	{
		// One CTCap element is added under ds, holding CTType and VerCT first, then one property
		// element per supported iCalendar property in the order written here.
		Element ct = DevInfDTD.DTD.makeSubelement( ds, "CTCap", "syncml:devinf" );
        DevInfDTD.DTD.makeSubelement( ct, "CTType", "syncml:devinf", mimeType() );
        DevInfDTD.DTD.makeSubelement( ct, "VerCT", "syncml:devinf", verCT() );
        // BEGIN and END list the same five component names, so the client sees matching open and
        // close markers.
        Element e = DevInfDTD.makeProperty( ct, "BEGIN" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "VCALENDAR" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "VEVENT" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "VTODO" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "VTIMEZONE" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "VALARM" );

        e = DevInfDTD.makeProperty( ct, "END" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "VCALENDAR" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "VEVENT" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "VTODO" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "VTIMEZONE" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "VALARM" );

        e = DevInfDTD.makeProperty( ct, "VERSION" );
        // VERSION advertises exactly the value from verCT, "2.0".
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", verCT() );

        DevInfDTD.makeProperty( ct, "DTSTART" );
        DevInfDTD.makeProperty( ct, "DTEND" );
        DevInfDTD.makeProperty( ct, "DTSTAMP" );
        DevInfDTD.makeProperty( ct, "SEQUENCE" );
        DevInfDTD.makeProperty( ct, "DESCRIPTION" );
        DevInfDTD.makeProperty( ct, "SUMMARY" );
        DevInfDTD.makeProperty( ct, "LOCATION" );
        DevInfDTD.makeProperty( ct, "AALARM" );
        DevInfDTD.makeProperty( ct, "DALARM" );
        DevInfDTD.makeProperty( ct, "ATTENDEE" );
        DevInfDTD.makeProperty( ct, "CATEGORIES" );
        DevInfDTD.makeProperty( ct, "TRANSP" );
        DevInfDTD.makeProperty( ct, "RESOURCES" );
        DevInfDTD.makeProperty( ct, "URL" );
        DevInfDTD.makeProperty( ct, "ATTACH" );
        DevInfDTD.makeProperty( ct, "COMPLETED" );

        // CLASS is limited to three enumerated values; the other properties are listed without
        // ValEnum, leaving their values open.
        e = DevInfDTD.makeProperty( ct, "CLASS" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "PUBLIC" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "PRIVATE" );
        DevInfDTD.DTD.makeSubelement( e, "ValEnum", "syncml:devinf", "CONFIDENTIAL" );

        DevInfDTD.makeProperty( ct, "DAYLIGHT" );
        DevInfDTD.makeProperty( ct, "TZID" );
        DevInfDTD.makeProperty( ct, "DUE" );
        DevInfDTD.makeProperty( ct, "PERCENT-COMPLETE" );
        DevInfDTD.makeProperty( ct, "EXDATE" );
        DevInfDTD.makeProperty( ct, "RRULE" );
        DevInfDTD.makeProperty( ct, "RECURRENCE-ID" );
        DevInfDTD.makeProperty( ct, "LAST-MODIFIED" );
        DevInfDTD.makeProperty( ct, "PRIORITY" );
        DevInfDTD.makeProperty( ct, "STATUS" );
        DevInfDTD.makeProperty( ct, "UID" );
        DevInfDTD.makeProperty( ct, "ACTION" );
        DevInfDTD.makeProperty( ct, "TRIGGER" );
        DevInfDTD.makeProperty( ct, "ORGANIZER" );
        DevInfDTD.makeProperty( ct, "CONTACT" );
	}
}
