package com.pelrara.sync.caf.transforms;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.caf.devcap.DevCapCollection;
import com.pelrara.sync.logging.XLog;

import java.util.Map;

/**
 * MultiLineTransform class contains transformation logic
 * to handle event subject contains multiline characters.
 */

public final class MultiLineTransform {
    
    /**
     * Constructor for MultiLineTransform class. This constructor
     * is private thereby allowing use of this class statically.
     */
    private MultiLineTransform() {
        super();
    }
    
    /**
     * This method convert Email subject which contains multilines to one computable liner.
     * <p>
     * We will detected the Multiline subject and replace its line breaks with spaces.
     *
     * @param map
     *              contains transform data
     */
    @SuppressWarnings("nls")
    public static void doEmailOneLineReplace(Map<String, RawValue> map) {
        
        // Reads and writes only the "EMail Subject" entry; a missing subject leaves the map
        // untouched.
        RawValue subjectRawValue = map.get("EMail Subject");
        if (subjectRawValue != null) {
            String subject = subjectRawValue.toString();
            
            // Only '\n' triggers the rewrite, so a subject holding a lone '\r' and no '\n' is
            // returned unchanged.
            if (subject.indexOf('\n') < 0) {
                //no multi-line break
                return;
            }
            
            // Each '\r' and '\n' becomes one space, so "A\r\nB" turns into "A  B" with two spaces
            // and the length never changes.
            subject = subject.replace('\r', ' ');
            subject = subject.replace('\n', ' ');
            map.put("EMail Subject", new RawValue(subject));
        }
        
    }
    
    /**
     * This method will move the part of a multiline subject after the first line break into the body,
     * followed by the separator marker and the original body.
     *
     * @param map
     *              contains transform data
     */
    @SuppressWarnings("nls")
    public static void doEmailBodyMerge(Map<String, RawValue> map) {
        
        String svalue = null;
        String bvalue = null;
        
        try {
            
            RawValue value = map.get("EMail Text");
            if (value != null) {
                bvalue = value.toString();
            }
            
            // A subject with no body gets an empty body, so merge always has a string to append
            // after the separator.
            value = map.get("EMail Subject");
            if (value != null) {
                svalue = value.toString();
                
                if (bvalue == null) {
                    bvalue = ""; //always force non-null value
                }
            }
            
            // Without a subject there is nothing to move into the body, so the map is left as it
            // is.
            if (svalue == null) {
                return;
            }
            
            if (bvalue != null) {
                
                // Falls back to '\r' only when no '\n' exists, so a subject split by bare carriage
                // returns is still found.
                int i = svalue.indexOf('\n');
                if (i == -1) {
                    i = svalue.indexOf('\r');
                }
                
                // An index of 0 or 1 means the break sits at the start (e.g. "\nX" or "\r\nX");
                // trimming strips it and a single-line result is stored without merging.
                if (i == 0 || i == 1) {
                    // leading control character: trim it and keep the subject if it is now single-line
                    svalue = svalue.trim();
                    // After trimming, only '\n' is searched again; if one remains further in, i is
                    // positive and the merge below still runs.
                    i = svalue.indexOf('\n');
                    if (i < 0) {
                        map.put("EMail Subject", new RawValue(svalue));
                        
                    }
                }
                
                // Example: subject "Hi\nthere" with body "B" gives subject "Hi" and body "\nthere"
                // + SEPARATOR + "B".
                if (i > 0) {
                    StringBuilder newSubject = new StringBuilder();
                    StringBuilder newBody = new StringBuilder();
                    
                    merge(svalue, bvalue, newSubject, newBody);
                    
                    map.put("EMail Text", new RawValue(newBody.toString()));
                    map.put("EMail Subject", new RawValue(newSubject.toString()));
                }
                
            }
            
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.transforms", "MultiLineTransform", "doEmailBodyMerge", 131, 0, ex);
            }
        }
        
    }
    
    /**
     * This method will remove and distribute Email data from the body to their respective fields. This is the
     * reverse of doEmailBodyMerge.
     * <p>
     * It will recognize the marker CRLF..=-------------=-------------=..CRLF and split these into subject and body
     *
     * @param newMap
     *              contains transform data
     *              
     * @param map
     *              contains original data
     */
    @SuppressWarnings("nls")
    public static void undoEmailBodyMerge(Map<String, RawValue> newMap, Map<String, RawValue> map) {
        
        // Reads from map and writes only to newMap, so the original data is never changed here.
        try {
            
            String svalue = null;
            String bvalue = null;
            
            RawValue value = map.get("EMail Text");
            if (value != null) {
                bvalue = value.toString();
            }
            
            value = map.get("EMail Subject");
            if (value != null) {
                svalue = value.toString();
                
                if (bvalue == null) {
                    bvalue = ""; //always force non-null value
                }
            }
            
            if (svalue == null) {
                return;
            }
            
            if (bvalue != null) {
                int i = bvalue.indexOf(
                        SEPARATOR);
                
                // A separator at index 0 is not treated as a marker, matching unmerge, which also
                // needs i > 0.
                if (i > 0) {
                    StringBuilder newSubject = new StringBuilder();
                    StringBuilder newBody = new StringBuilder();
                    
                    // Example: subject "Hi" and body "\nthere" + SEPARATOR + "B" give subject
                    // "Hi\nthere" and body "B".
                    unmerge(svalue, bvalue, newSubject, newBody);
                    
                    newMap.put("EMail Text", new RawValue(newBody.toString()));
                    newMap.put("EMail Subject", new RawValue(newSubject.toString()));
                }
            }
            
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.transforms", "MultiLineTransform", "undoEmailBodyMerge", 184, 0, ex);
            }
        }
        
    }
    
    /**
     * This method is used to process event if it contains multilines.
     *
     * @param map
     *              transform data
     * @param addMarkers
     *              if true, create the multiline markers
     */
    public static void processTSSEvent(Map<String, RawValue> map, boolean addMarkers) {
        
        String description = null;
        TSSEvent event = null;
        String fieldName = "";
        
        RawValue value = null;
        // When both "!Event" and "!Task" exist, the later "!Task" lookup wins and only that entry
        // is rewritten.
        value = map.get("!Event");
        if (value != null) {
            event = value.getTSSEvent(null);
            fieldName = "!Event";
        }
        
        value = map.get("!Task");
        if (value != null) {
            event = value.getTSSEvent(null);
            fieldName = "!Task";
        }
        
        // The description passed on is always null here, so a missing event description falls back
        // to an empty string.
        event = process(event, addMarkers, description);
        
        // A null result means nothing changed, so the map entry is not replaced.
        if (event != null) {
            map.put(fieldName, new RawValue(event));
        }
        
    }
    
    /**
     * This method is used to process event if it contains multilines, unless the client
     * supports multiline summaries.
     *
     * @param event
     *              transform data
     * @param addMarkers
     *              if true, create the multiline markers
     * @param description
     *              event description              
     * @param userAgent
     *              client user agent
     * @return
     *              event object is returned
     */
    public static TSSEvent process(TSSEvent event, boolean addMarkers, String description, String userAgent) {
        DevCapCollection dcc = TransformationProcessor.retrieveDevCapCollection(userAgent);
        // Markers are applied unless the device capabilities are known and report multiline
        // Summary support for vcalendar.
        if (dcc == null || !dcc.supportsMultiline("vcalendar", "Summary")) { //$NON-NLS-1$ //$NON-NLS-2$
            return process(event, addMarkers, description);    		
        }
            
        return event;

    }
    
    /**
     * This method is used to process event if it contains multilines
     *
     * @param event
     *              transform data
     * @param addMarkers
     *              if true, create the multiline markers
     * @param description
     *              event description              
     * @return
     *              event object is returned
     */
    public static TSSEvent process(TSSEvent event, boolean addMarkers, String description) {
        
        boolean setEvent = false;
        TSSEvent tmpEvent = event;
        String tmpDescription = description;
        String masterDescription = (event != null) ? event.getDescription() : null;
        
        // A non-null return marks the event as changed; the helper returns null only for a null
        // event, so any non-null event counts.
        if ((tmpEvent = processTSSEvent(tmpEvent, addMarkers, tmpDescription)) != null){
            setEvent = true;
        }
        
        if (tmpEvent != null) {
            // The master event's description as it was before its own merge becomes the fallback
            // for exceptions that have none.
            if (masterDescription != null) {
                tmpDescription = masterDescription;
            }
            int exception_count = tmpEvent.getExceptionCount();
            for (int i = 0; i < exception_count; i++) {
                TSSEvent ee = tmpEvent.getException(i);
                // This reduces to "summary is not null": exceptions without a summary are skipped
                // whatever their description.
                if ((ee.getDescription() != null) && (ee.getSummary() != null) ||
                        (ee.getDescription() == null) && (ee.getSummary() != null)) {
                    
                    if ((ee = processTSSEvent(ee, addMarkers, tmpDescription)) != null){
                        setEvent = true;
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.caf.transforms", "MultiLineTransform", "process", 290, 0, ("TSSEvent Processed Excpt. w/ MultiLine Subject " + ee.getSummary()));
                        }
                    }
                }
            }
        }
        
        // Null tells callers that no event was given, so they skip writing it back.
        if (setEvent){
            return tmpEvent;
        } else {
            return null;
        }
        
        
    }
    
    /**
     * This method is used to process event if it contains multilines
     *
     * @param event
     *              transformed data
     * @param addMarkers
     *              if true, create the multiline markers
     * @param description
     *              original description
     * @return
     *              event 
     */
    @SuppressWarnings("nls")
    private static TSSEvent processTSSEvent(TSSEvent event, boolean addMarkers, String description) {
        
        String newDescription = null;
        String newSubject = null;
        
        if (event == null) return event;
        
        newDescription = event.getDescription();
        newSubject = event.getSummary();
        String tmpDescription = description;
        
        // With addMarkers true the multiline summary is split into the description; when false a
        // previous split is undone.
        if (addMarkers == true){
            
            if (newSubject == null) {
                newSubject = "";
            }
            if (newDescription == null) {
                //always force non-null value
                if (tmpDescription == null){
                    newDescription = "";
                } else {
                    newDescription = tmpDescription;
                }
                
            }
            
            int i = newSubject.indexOf('\n');
            
            // Same leading-break rule as doEmailBodyMerge: "\nX" or "\r\nX" is trimmed and kept in
            // the summary without markers.
            if (i == 0 || i == 1) {
                // leading control character: trim it and keep the subject if it is now single-line
                newSubject = newSubject.trim();
                i = newSubject.indexOf('\n');
                if (i < 0) {
                    event.setSummary(newSubject);
                }
            }
            
            if (i > 0) {
                StringBuilder ns = new StringBuilder();
                StringBuilder nd = new StringBuilder();
                
                merge(newSubject, newDescription, ns, nd);
                
                newSubject = ns.toString();
                newDescription = nd.toString();
            }else {
                // A summary with no inner break comes back as-is, apart from any trim already
                // written by setSummary.
                return event;
            }
        } else {
            if (newDescription == null) {
                //always force non-null value
                newDescription = "";
            }
            // A separator at index 0 is ignored because unmerge also needs a positive index.
            int i = newDescription.indexOf(SEPARATOR);
            
            if (i > 0) {
                StringBuilder ns = new StringBuilder();
                StringBuilder nd = new StringBuilder();
                
                // A null summary here becomes the text "null" when appended, ahead of the restored
                // first line.
                unmerge(newSubject, newDescription, ns, nd);
                
                newSubject = ns.toString();
                newDescription = nd.toString();
            }else {
                return event;
            }
        }
        
        // Description is set before summary; both are written only after a merge or unmerge has
        // actually run.
        event.setDescription(newDescription);
        event.setSummary(newSubject);
        return event;
    }
    
    /**
     * helper method that will merge the two using NewSubject and NewBody
     * @param oldSubject
     * @param oldDescription
     * @param newSubject
     * @param newBody
     */
    @SuppressWarnings("nls")
    protected static void merge(String oldSubject, String oldDescription, StringBuilder newSubject, StringBuilder newBody) {
        
        // Splits at the earliest line break: a '\r' wins over '\n' only when it comes first and
        // not at index 0.
        int i = oldSubject.indexOf('\n');
        
        int j = oldSubject.indexOf('\r');
        
        if (j < i && j > 0) {
            i = j;
        }
        
        // A break at index 0, or none at all, leaves subject and body unchanged and adds no
        // separator.
        if (i <= 0) {
            newSubject.append(oldSubject);
            newBody.append(oldDescription);
            return;
        }
        
        // The moved tail keeps its leading line break, so unmerge can add it back to the subject
        // exactly as it was.
        newBody.append(oldSubject.substring(i));
        newBody.append(SEPARATOR);
        // A null description gives just tail plus separator, which unmerge reads back as an empty
        // body.
        if (oldDescription != null) {
            newBody.append(oldDescription);
            
        }
        
        newSubject.append(oldSubject.substring(0, i));
        return;
    }
    
    /**
     * helper method that will unmerge the two the contents of the body using NewSubject and NewBody
     * @param oldSubject
     * @param oldDescription
     * @param newSubject
     * @param newBody
     */
    @SuppressWarnings("nls")
    protected static void unmerge(String oldSubject, String oldDescription, StringBuilder newSubject, StringBuilder newBody) {
        
        // Only the first separator counts; text after it, including any later separator, stays in
        // the body.
        int i = oldDescription.indexOf(SEPARATOR);
        
        if (i <= 0) {
            newSubject.append(oldSubject);
            newBody.append(oldDescription);
            return;
        }
        
        newSubject.append(oldSubject);
        // The subject gets back the text before the separator, and the body keeps only what comes
        // after it.
        newSubject.append(oldDescription.substring(0, i));
        newBody.append(oldDescription.substring(i + SEPARATOR.length(), oldDescription.length()));
        
        return;
    }
    
    /**
     * separator string
     */
    public static final String SEPARATOR = "\r\n=-------------=-------------=\r\n";
}
