package com.pelrara.sync.logging;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.Util;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.util.Base64;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Filters Sensitive Data from the logs
 * 
 * 
 */
public final class SyncMLPrivacyFilter {

    private static final char NL = '\n';
    private static final char CR = '\r';
    
    private static final String SYNC = "<Sync>";
    private static final String END_SYNC = "</Sync>";
    private static final String RESULTS = "<Results>";
    private static final String END_RESULTS = "</Results>";
    private static final String DATA = "<Data>";
    private static final String END_DATA = "</Data>";
    private static final String CDATA = "<![CDATA[";
    private static final String END_CDATA = "]]>";  
    private static final String TYPE_META = "<Type xmlns=\"syncml:metinf\">";
    private static final String EMAIL = "message/rfc822";
    private static final String CALENDAR = "text/calendar";
    private static final String CONTACTS = "text/x-vcard";

    private static final String ADR_FIELD = "ADR;";
    private static final String TEL_FIELD = "TEL;";
    private static final String DESCRIPTION_FIELD = "DESCRIPTION:";
    private static final String SUMMARY_FIELD = "SUMMARY:";
    private static final String LOCATION_FIELD = "LOCATION:";  
    private static final String SUBJECT_FIELD = "Subject:";
    private static final String CONTENT_TYPE = "Content-Type:" ;
    private static final String TEXT_PLAIN = "text/plain";
    private static final String TEXT_HTML = "text/html";
    private static final String TEXT_CALENDAR = "text/calendar";
    private static final String MULTIPART = "multipart/";
    private static final String BOUNDARY = "boundary=";

    private static final String DB_NL_CR = "\r\n\r\n";
    
    private static final short TYPE_EMAIL = 1;
    private static final short TYPE_CALENDAR = 2;
    private static final short TYPE_CONTACTS = 3;
    
    private static final short CONTENT_TEXT = 1;
    private static final short CONTENT_CALENDAR = 2;
    private static final short CONTENT_MULTIPART = 3;
    
    
    private SyncMLPrivacyFilter() {
        //Hidden private constructor
    }
    
    /**
     * This method masks the sensitive data when that data needs to be hidden.
     * The document passed in can either be a SyncML wbxml transaction, or
     * it can be an Active Sync XML transaction.  They contain different formats
     * so we will handle them differently.  If we do not have a Privacy class
     * then we assume that we are dumping to the log, and all data will be dumped.
     * 
     * @param docType type of document that is passed in (1 is an Active Sync document)
     * @param doc document in question
     * @return String with the sensitive data replaced with *
     */
    public static String maskData(int docType, Document doc) {
        if (null == doc) return null;
        
        SessionPrivacyInfo privacy = XLogManager.getInstance().getPrivacyInfo();
        if (privacy == null) {
            // if we don't find the objects, log everything
            return SyncMLLogger.decodeOpaqueData(XML.encodeForDump(doc));
        }
        
        // The numbers passed to isPrivate are the keys the privacy settings use for body, subject,
        // address, phone and location; each flag switches on masking of that category.
        boolean filterBody = privacy.isPrivate(-243);
        boolean filterSubject = privacy.isPrivate(-242);
        boolean filterAddress = privacy.isPrivate(-12);
        boolean filterPhone =  privacy.isPrivate(-6);
        boolean filterLocation = privacy.isPrivate(-261);
        
        // With every flag off an email document is dumped unfiltered, skipping the per-node
        // rewrite below.
        if ((SyncMLLogger.DOCUMENT_TYPE_ACTIVESYNC == docType) && (!filterBody) && (!filterSubject) 
                && (!filterAddress) && (!filterPhone) && (!filterLocation)) {
            // if we do not want to filter any of the sensitive data
            // for an email, we will not screen it at all.
            return SyncMLLogger.decodeOpaqueData(XML.encodeForDump(doc));
        }
        // Email documents are walked as a DOM tree; all other types are first turned into dump
        // text and scanned as characters.
        if (SyncMLLogger.DOCUMENT_TYPE_ACTIVESYNC == docType) {
            // In the event that they want to filter one of the email fields
            // we will process mail data differently.
            return maskDataActiveSync(doc, filterBody, filterSubject, filterAddress, filterPhone, filterLocation);
        }
        else {
            // Convert the Sync ML wbxml document into text format and then 
            // the privacy filter is applied.
            return maskDataSyncML(SyncMLLogger.decodeOpaqueData(XML.encodeForDump(doc)), filterBody, filterSubject, filterAddress, filterPhone, filterLocation); 
        }
        
    }
    

    /**
     * This method handles Active Sync documents that have been translated into XML.
     * 
     * @param doc XML document that may contain sensitive information
     * @param filterBody flag to indicate if the body needs to be filtered
     * @param filterSubject flag to indicate if the subject needs to be filtered
     * @param filterAddress flag to indicate if any of the address fields need to be filtered
     * @param filterPhone flag to indicate if any of the phone fields need to be filtered
     * @param filterLocation flag to indicate if any of the location fields need to be filtered
     * @return String with the sensitive data replaced with *
     */
    private static String maskDataActiveSync(Document doc, final boolean filterBody, final boolean filterSubject, 
            final boolean filterAddress, final boolean filterPhone, final boolean filterLocation) {
        
        StringBuilder sb = new StringBuilder(1024);
        
        // Only the top-level children are written as elements here; attributes other than the
        // namespace are not written.
        NodeList children = doc.getChildNodes();
        
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            String tag = node.getNodeName();
            sb.append('<');
            sb.append(tag);
            String nameSpaceURI = node.getNamespaceURI();
            // The namespace is declared only when present, and the same URI is passed down so
            // children sharing it do not repeat the declaration.
            if ((null != nameSpaceURI) && (!nameSpaceURI.isEmpty())) {
                sb.append(" xmlns=\"" + node.getNamespaceURI() + "\">");
            }
            else {
                sb.append('>');
            }
            if (node.hasChildNodes()) {
                // In this node, search through the child tags to determine which 
                // information needs to be removed from the logs.
                maskDataActiveSyncNode(node, nameSpaceURI, sb, filterBody, filterSubject,
                        filterAddress, filterPhone, filterLocation);
            }
            sb.append("</");
            sb.append(tag);
            sb.append('>');    
        }
        
        return sb.toString();
    }
    
    
    /**
     * This method is where the recursion on the Active Sync Node occurs.  At the lowest
     * level, the tag names are checked to see if any of them match the data that we want
     * to filter out.  If and when we determine that we need to filter out data from a 
     * particular tag, we replace that value with *
     * 
     * @param parentNode parent node that contains children that need to be processed
     * @param currentNameSpaceURI current namespace URI (in XML)
     * @param sb StringBuilder used to hold the outgoing String
     * @param filterBody flag to indicate if the body needs to be filtered
     * @param filterSubject flag to indicate if the subject needs to be filtered
     * @param filterAddress flag to indicate if any of the address fields need to be filtered
     * @param filterPhone flag to indicate if any of the phone fields need to be filtered
     * @param filterLocation flag to indicate if any of the location fields need to be filtered
     */
    private static void maskDataActiveSyncNode(Node parentNode, String currentNameSpaceURI, StringBuilder sb, 
            final boolean filterBody, final boolean filterSubject, final boolean filterAddress, 
            final boolean filterPhone, final boolean filterLocation) {
        NodeList children = parentNode.getChildNodes();
        if (0 < children.getLength()) {
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                String tag = node.getNodeName();
                if (Node.TEXT_NODE == node.getNodeType()) {
                    // Text is re-escaped because getTextContent returns the unescaped characters,
                    // and writing them raw could break the XML in the dump.
                    sb.append(StringEscapeUtils.escapeXml(node.getTextContent()));
                }
                else if (!node.hasChildNodes()) {
                    // a leaf node, so we just want the name of the tag.
                    sb.append('<');
                    sb.append(tag);
                    String nameSpaceURI = node.getNamespaceURI();
                    if ((null == nameSpaceURI) || (nameSpaceURI.isEmpty())) {
                        sb.append("/>");
                    }
                    else {
                        // A child in the same namespace as its parent omits xmlns, since it is
                        // inherited in the output.
                        if (nameSpaceURI.equals(currentNameSpaceURI)) {
                                sb.append("/>");
                        }
                        else {
                            sb.append(" xmlns=\"" + node.getNamespaceURI() + "\"/>");
                        }
                    }
                }
                else {
                    sb.append('<');
                    sb.append(tag);
                    String nameSpaceURI = node.getNamespaceURI(); 
                    if ((null == nameSpaceURI) || (nameSpaceURI.isEmpty())) {
                        sb.append('>');
                    } 
                    else {
                        if (nameSpaceURI.equals(currentNameSpaceURI)) {
                                sb.append('>');
                        }
                        else {
                            sb.append(" xmlns=\"" + node.getNamespaceURI() + "\">");
                        }
                    }
                    // A matching element keeps its start and end tags but its whole content,
                    // including any child elements, is replaced by a single marker showing only
                    // its length.
                    if (    ((filterBody) &&
                              (("Body".equals(tag)) || ("MIME".equals(tag)) || ("MIMEData".equals(tag))))
                        ||  ((filterSubject) &&
                              ("Subject".equals(tag)))
                        ||  ((filterAddress) &&
                              (("BusinessCity".equals(tag)) || ("BusinessCountry".equals(tag)) || ("BusinessPostalCode".equals(tag)) || 
                               ("BusinessState".equals(tag)) || ("BusinessStreet".equals(tag)) ||
                               ("HomeCity".equals(tag)) || ("HomeCountry".equals(tag)) || ("HomePostalCode".equals(tag)) || 
                               ("HomeState".equals(tag)) || ("HomeStreet".equals(tag)) ||
                               ("OtherCity".equals(tag)) || ("OtherCountry".equals(tag)) || ("OtherPostalCode".equals(tag)) || 
                               ("OtherState".equals(tag)) || ("OtherStreet".equals(tag))))
                        ||  ((filterPhone) &&
                              (("AssistnamePhoneNumber".equals(tag)) || ("Business2PhoneNumber".equals(tag)) || ("BusinessFaxNumber".equals(tag)) || 
                               ("BusinessPhoneNumber".equals(tag)) || ("CarPhoneNumber".equals(tag)) || 
                               ("Home2PhoneNumber".equals(tag)) || ("HomeFaxNumber".equals(tag)) || ("HomePhoneNumber".equals(tag)) || 
                               ("MobilePhoneNumber".equals(tag)) || ("PagerNumber".equals(tag)) || ("RadioPhoneNumber".equals(tag)) || 
                               ("CompanyMainPhone".equals(tag)) || ("Phone".equals(tag)) || ("HomePhone".equals(tag)) || 
                               ("MobilePhone".equals(tag)) || ("PhoneNumber".equals(tag))))
                        ||  ((filterLocation) &&
                              (("OfficeLocation".equals(tag)) || ("Location".equals(tag)) || ("ContentLocation".equals(tag))))){
                            String tagText = null;
                            if ("Body".equals(tag)) {
                                Map<String, Object> bodyNodeMap = Util.getChildNodeMap(node);
                                Node dataNode = (Node) bodyNodeMap.get("Data");
                                Node typeNode = (Node) bodyNodeMap.get("Type");
                                // The length reported is that of the Data text alone when both
                                // Data and Type children exist, so the Type value and other
                                // siblings are not counted.
                                if ((null != dataNode) && (null != typeNode)) {
                                    // <Body><Data>hello world.</Data><Type>1</Type>...
                                    // Using the text format for the body data as opposed to the filtered XML format.
                                    // The filtered XML format will be escaped XML characters, 
                                    // while the real body data may contain non-escaped characters.
                                    tagText= dataNode.getTextContent();
                                }
                                else {
                                    tagText= node.getTextContent();
                                }
                            }
                            else if ("MIME".equals(tag)) {
                                // we need to Base64 decode this data to determine what the length 
                                // actually was.
                                try {
                                    // The MIME content is Base64, so it is decoded to report the
                                    // length of the message text rather than of its encoding.
                                    tagText = new String(Base64.decode(node.getTextContent()), "UTF-8");
                                }
                                catch (Exception e) {
                                    // If decoding as UTF-8 fails, the bytes are decoded with the
                                    // platform default charset instead.
                                    tagText = new String(Base64.decode(node.getTextContent()));
                                }
                            }
                            else {
                                tagText= node.getTextContent();
                            }
                            // Only the character count of the removed value is logged, for example
                            // a twelve-character subject gives "***** Sensitive Data (length 12)
                            // Removed *****".
                            sb.append("***** Sensitive Data (length "
                                    + ((null == tagText) ? "0" : tagText.length())
                                    + ") Removed *****");
                    }
                    else if ((null != nameSpaceURI) && !(nameSpaceURI.isEmpty())) {
                        // there is a name space so use it as the current name space for children
                        maskDataActiveSyncNode(node, nameSpaceURI, sb, filterBody, filterSubject,
                                filterAddress, filterPhone, filterLocation);
                    }
                    else {
                        // there is not a name space so use the current name space for the children
                        maskDataActiveSyncNode(node, currentNameSpaceURI, sb, filterBody, filterSubject,
                                filterAddress, filterPhone, filterLocation);
                    }
                    sb.append("</");
                    sb.append(tag);
                    sb.append('>');
                }
            }
        }
        else {
            // The caller only recurses into nodes that have children, so this branch is expected
            // to be unreachable and is logged as an error.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLPrivacyFilter", "maskDataActiveSyncNode", 278,
                    0, "Everything should have been handled by the above code, so if you get here, there was an error in handling tag " +
                    parentNode.getNodeName() + " with type " + parentNode.getNodeType());
            }
        }
    }
    
    
    /**
     * Formats the xml document String for the log file.
     * @param data String formatetd XML version of the Data that needs to be logged.
     * @return String to dump to the log.
     */
    private static String maskDataSyncML(final String data, final boolean filterBody,
            final boolean filterSubject, final boolean filterAddress, final boolean filterPhone, 
            final boolean filterLocation) {
        int i;
        int len = data.length();
        StringBuilder newData = new StringBuilder(len);
        // Masking is only applied between a Sync or Results opening tag and its closing tag; text
        // outside those blocks is copied unchanged.
        boolean syncTagFound = false; // if we have seen a Sync or Results tag yet.
        // used to indicate what type of data we are in.
        // 0 = no meta data
        int dataType = 0; // type of data in the Data metadata tag.

        for (i = 0; i < len; i++) {
            if (syncTagFound) {
                // we have already seen a Sync tag
                //check to see if this is an ending sync tag
                if (data.regionMatches(i, END_SYNC, 0, END_SYNC.length())) {
                    // Leaving the Sync or Results block resets the data type, so a Type seen in
                    // one block never controls masking in the next.
                    newData.append(END_SYNC);  
                    // The loop's own increment supplies the final step, so subtracting one leaves
                    // the next iteration on the first character after the closing tag.
                    i += END_SYNC.length() - 1;
                    syncTagFound = false;
                    dataType = 0;
                    continue;
                } 
                else if (data.regionMatches(i, END_RESULTS, 0, END_RESULTS.length())) {
                    newData.append(END_RESULTS);  
                    i += END_RESULTS.length() - 1;
                    syncTagFound = false;
                    dataType = 0;
                    continue;
                } // check for a type meta tag
                else if (dataType == 0) {
                    if (data.regionMatches(i, TYPE_META, 0, TYPE_META.length())) {
                        newData.append(TYPE_META); 
                        // No minus one here because the code keeps matching at i within this
                        // iteration; if no MIME type follows, the loop increment skips the first
                        // character of the type text, which has not been appended.
                        i += TYPE_META.length();
                        
                        if (data.regionMatches(i, EMAIL, 0, EMAIL.length())) {
                            newData.append(EMAIL);
                            i += EMAIL.length() - 1;
                            dataType = TYPE_EMAIL;
                            continue;
                        }
                        else if (data.regionMatches(i, CALENDAR, 0, CALENDAR.length())) {
                            newData.append(CALENDAR);
                            i += CALENDAR.length() - 1;
                            dataType = TYPE_CALENDAR;
                            continue;
                        }
                        else if (data.regionMatches(i, CONTACTS, 0, CONTACTS.length())) {
                            newData.append(CONTACTS);
                            i += CONTACTS.length() - 1;            
                            dataType = TYPE_CONTACTS;
                            continue;
                        }  
                    }
                } 
                else if (data.regionMatches(i, DATA, 0, DATA.length())) {
                    // this is a Data section, so now we want to process the data
                    // to get rid of the sensitive data.
                    newData.append(DATA); 
                    // The index is left on the first character of the element content, where the
                    // helpers below begin their scan; if no helper runs, the loop increment skips
                    // that first content character, so it is absent from the output.
                    i += DATA.length();
                    // now that we have a mime type as data, we need to scan 
                    // the mime type to see what header fields exist.
                    //for the appropriate fields, replace each character of the field data with *
                    switch (dataType) {
                    case TYPE_EMAIL:
                        // Encryption is checked even when no filter is set, so an email marked
                        // encrypted always has its body replaced with asterisks.
                        boolean isEncrypted = isEmailEncrypted(data, i); 
                        if ((filterBody) || (filterSubject) || (filterLocation) || (isEncrypted)) {
                            // The helper returns the index just past the closing tag it consumed;
                            // the loop increment then skips one more character beyond that.
                            i = processEmailData(newData, data, i, filterBody || isEncrypted, filterSubject, filterLocation);
                        }
                        break;
                    case TYPE_CALENDAR:
                        if ((filterBody) || (filterSubject) || (filterLocation)) {
                            i = processCalendarData(newData, data, i, filterBody, filterSubject, filterLocation);
                        }
                        break;
                    case TYPE_CONTACTS:
                        if ((filterAddress) || (filterPhone)) {
                            i = processContactData(newData, data, i, filterAddress, filterPhone);
                        }
                        break;
                    }
                }
            }
            else {
                //look for begin sync tags
                if (data.regionMatches(i, SYNC, 0, SYNC.length())) {
                    newData.append(SYNC);  
                    i += SYNC.length() - 1; //minus one to account for loop increment
                    syncTagFound = true;
                    continue;
                } 
                else if (data.regionMatches(i, RESULTS, 0, RESULTS.length())) {
                    newData.append(RESULTS);  
                    i += RESULTS.length() - 1; //minus one to account for loop increment
                    syncTagFound = true;
                    continue;
                } 
            } // we haven't seen any sync tags
            newData.append(data.charAt(i));
        }
        
        return newData.toString();
    }
    
    
    /**
     * This method accepts a vCard in String format and masks all the address and
     * phone fields as indicated by the privacy object.
     * 
     * @param vCard String format vCard(s)
     * @return String with values to be masked out
     */
    public static String maskVCARDData(final String vCard) {
        // A null vCard gives null, and without privacy settings the text is returned as is.
        if (null == vCard) return null;
        
        SessionPrivacyInfo privacy = XLogManager.getInstance().getPrivacyInfo();
        if (privacy == null) {
            // we are logging everything
            return vCard;
        }
        
        boolean filterAddress = privacy.isPrivate(-12);
        boolean filterPhone =  privacy.isPrivate(-6);
        
        if ((!filterAddress) && (!filterPhone)) {
            // we aren't filtering out anything
            return vCard;
        }
              
        // we need to remove certain fields from the vCard contact.
        StringBuilder sb = new StringBuilder(2 * vCard.length());
        // Starting at 0 means the whole string is scanned; without a closing Data tag the scan
        // runs to the end.
        processContactData(sb, vCard, 0, filterAddress, filterPhone);
        return sb.toString();
        
    }
    
    
    /**
     * Checks to see if this email is an encrypted email by looking at the headers
     * 
     * @param data the email format data to check
     * @param headersStart where the headers start
     * @return boolean flag on if this email is encrypted 
     */
    private static boolean isEmailEncrypted(String data, int headersStart) {
        boolean isEncrypted = false;
        //Look at the headers to determine if this is a S/MIME email.
        int headersEnd = data.indexOf(DB_NL_CR, headersStart);
        // If there is no blank line, or it sits right at the start, the email is treated as not
        // encrypted.
        if(headersEnd > headersStart) {
            String headers = data.substring(headersStart, headersEnd);
            if(headers.indexOf("X-IBM-ENCRYPTED") > -1) {
                isEncrypted = true;
            }
        }
        
        return isEncrypted;
    }
    
    
    /**
     * Masks the values of the ADR and TEL fields in the contact information.
     * This is needed to mask phone numbers and addresses.
     * Based off of RFC 2426, only the field tokens are kept, the values are masked.
     * 
     * @param newData StringBuilder data to add the contact data to
     * @param data String contact data to check
     * @param start int position in data to start to remove the address data
     * @param filterAddress flag to indicate if any of the address fields need to be filtered
     * @param filterPhone flag to indicate if any of the phone fields need to be filtered
     * @return int location of where we stopped processing the contact data
     */
    private static int processContactData(StringBuilder newData, String data, int start,
            final boolean filterAddress, final boolean filterPhone) {
        return processVData(newData, data, start, false, false, false, filterAddress, filterPhone);
    }
    
    
    /**
     * Picks out which fields we need to take out of the vCalendar data
     * @param newData StringBuilder data to add the calendar data to
     * @param data String calendar data to check
     * @param start position in data to start removing calendar data
     * @param filterBody flag to indicate if the body needs to be filtered
     * @param filterSubject flag to indicate if the subject needs to be filtered
     * @param filterLocation flag to indicate if any of the location fields need to be filtered
     * @return int location of where we stopped processing the calendar data
     */
    private static int processCalendarData(StringBuilder newData, String data, int start,
            final boolean filterBody, final boolean filterSubject, final boolean filterLocation) {
        return processVData(newData, data, start, filterBody, filterSubject, filterLocation, false, false);
    }
    
    
    /**
     * Processes vCard/vCalendar data for the fields we care about.  The first 3 boolean values are for 
     * vCalendar data, the second 2 values are for vCard data, so we know what tags we should look at.
     * 
     *  @param newData StringBuilder data to add the calendar data to
     *  @param data String calendar data to check
     *  @param start position in data to start removing calendar data
     *  @param filterBody flag to indicate if the body needs to be filtered
     *  @param filterSubject flag to indicate if the subject needs to be filtered
     *  @param filterLocation flag to indicate if any of the location fields need to be filtered
     *  @param filterAddress flag to indicate if any of the address fields need to be filtered
     *  @param filterPhone flag to indicate if any of the phone fields need to be filtered
     *  @return int location of where we stopped processing the data
     */    
    private static int processVData(StringBuilder newData, String data, int start,
            final boolean filterBody, final boolean filterSubject, final boolean filterLocation, 
            final boolean filterAddress, final boolean filterPhone) {
        int i;
        int len = data.length();
        boolean newLine = true;
        boolean mask = false;

        // basically work through the data looking for new lines
        // If we have a field that we do not want, replace the
        // data up until the next line with *
        for (i = start; i < len; i++) {
            // The closing Data tag ends this element; the returned index points past it, and the
            // caller's loop increment moves one further.
            if (data.regionMatches(i, END_DATA, 0, END_DATA.length())) {
                newData.append(END_DATA);  
                i += END_DATA.length();
                return i;
            }

            // Both CR and LF start a new line, so a CRLF pair sets the flag twice with no effect
            // on masking.
            if ((data.charAt(i) == NL) || (data.charAt(i) == CR )) {
                // we are at a new line
                newLine = true;
                newData.append(data.charAt(i));
            }
            else {

                if (newLine) {
                    // we are at the field name, now check it against fields we
                    // don't want to see in the data, and mark that we are 
                    // replacing the data with * characters
                    // skip this if we are processing continuation lines of the body.
                    newLine = false;
                    // A line starting with a space is a folded continuation of the previous field,
                    // so the current mask state carries on over it.
                    if (data.charAt(i) == ' ') {
                            newData.append(data.charAt(i));
                            continue;
                    }
                    else {
                        // normal processing
                        mask = false;
                        if ((filterBody) && (data.regionMatches(i, DESCRIPTION_FIELD, 0, DESCRIPTION_FIELD.length()))) {
                            mask = true;
                            // The field name and its parameters up to the colon are copied; the
                            // returned offset leaves i on the colon, and the loop increment moves
                            // to the first value character, which is then masked.
                            i += getMaskedFieldWithMeta(newData, data, DESCRIPTION_FIELD, i);
                            continue;
                        }
                        else if ((filterLocation) && (data.regionMatches(i, LOCATION_FIELD, 0, LOCATION_FIELD.length()))) {
                            mask = true;
                            i += getMaskedFieldWithMeta(newData, data, LOCATION_FIELD, i);
                            continue;
                        }
                        else if ((filterSubject) && (data.regionMatches(i, SUMMARY_FIELD, 0, SUMMARY_FIELD.length()))) {
                            mask = true;
                            i += getMaskedFieldWithMeta(newData, data, SUMMARY_FIELD, i);                    
                            continue;
                        }
                        else if ((filterAddress) && (data.regionMatches(i, ADR_FIELD, 0, ADR_FIELD.length()))) {
                            mask = true;
                            i += getMaskedFieldWithMeta(newData, data, ADR_FIELD, i);
                            continue;
                        }
                        else if ((filterPhone) && (data.regionMatches(i, TEL_FIELD, 0, TEL_FIELD.length()))) {
                            mask = true;
                            i += getMaskedFieldWithMeta(newData, data, TEL_FIELD, i);
                            continue;
                        }
                    }
                }
                // Every value character becomes one asterisk, so the masked value keeps its
                // original length.
                if (mask) {
                    newData.append('*');
                }
                else {
                    newData.append(data.charAt(i));
                }
            }
        }
        return i;
    }


    /**
     * From the current data with the current index, get the metadata for this field
     * and then change the data field to all *
     * @param newData StringBuilder data being built to mask this field
     * @param data String containing the entire data
     * @param indexData int index of where we are in the data String
     * @param field String field that we are processing right now.
     * @return int length to move as we process the data until we hit the next field to process
     */
    private static int getMaskedFieldWithMeta(StringBuilder newData, String data, String field, int indexData) {
        // Searching starts after the field name, so the name's own characters are not matched as
        // the colon.
        int indexColon = data.indexOf(':', indexData + field.length());
        int indexEndLine = data.indexOf('\n', indexData + field.length());
        // A colon on the same line marks where the value starts, for example "TEL;TYPE=HOME:555"
        // copies "TEL;TYPE=HOME:" and returns 13, the offset of the colon.
        if ((-1 != indexColon) && ((indexColon < indexEndLine))) {
            // we are expect the data to be a :
            newData.append(data.substring(indexData, indexColon + 1));
            // If no newline follows the colon, indexEndLine is -1 and this branch is not taken.
            return indexColon - indexData;
        }
        else {
            //for some reason there is no ':' so just do our normal processing
            newData.append(field);
            // Without a colon only the field name is copied, and the returned length minus one
            // leaves the next iteration just past the name.
            return field.length() - 1;
        }
    }
    
    
    /**
     * Picks out which fields we need to take out of the Email data and reformats it so
     * that it can be put in the log easily.
     * 
     * @param newData StringBuilder data to add the email data to
     * @param data String email data to check
     * @param start position in data to start removing email data
     * @param filterBody flag to indicate if the body needs to be filtered
     * @param filterSubject flag to indicate if the subject needs to be filtered
     * @param filterLocation flag to indicate if any of the location fields need to be filtered
     * @return int location of where we stopped processing the email data
     */
    private static int processEmailData(final StringBuilder newData, final String data, 
            int start, final boolean filterBody, final boolean filterSubject,
            final boolean filterLocation) {
        int i;
        int len = data.length();
        boolean newLine = true;
        boolean bodyMask = false;
        boolean subjectMask = false;
        short contentType = CONTENT_TEXT;
        String boundaryValue = null;

        i = start;

        // An email body wrapped in CDATA has the wrapper copied so it stays intact in the log.
        if (data.regionMatches(i, CDATA, 0, CDATA.length())) {
            newData.append(CDATA);  
            i += CDATA.length();
        }

        // basically work through the data looking for new lines
        // If we have a field that we do not want, replace the
        // data up until the next line with *
        for (; i < len; i++) {
            // The end of CDATA or of the Data element ends this email; the index returned is just
            // past the closing marker.
            if (data.regionMatches(i, END_CDATA, 0, END_CDATA.length())) {
                newData.append(END_CDATA);  
                i += END_CDATA.length();
                return i;
            }
            if (data.regionMatches(i, END_DATA, 0, END_DATA.length())) {
                newData.append(END_DATA);  
                i += END_DATA.length();
                return i;
            }

            if (!((data.charAt(i) == NL) || (data.charAt(i) == CR ))) {
                // we should usually require a New line before we try
                // to match anything
                if (newLine) {
                    // we are at the field name, now check it against fields we
                    // don't want to see in the data, and mark that we are
                    // replacing the data with * characters
                    newLine = false;
                    // A subject header folded onto several lines keeps masking continuation lines
                    // that start with a space.
                    if ((subjectMask) && (data.charAt(i) == ' ')){
                            // a continuation line of the subject
                            newData.append(data.charAt(i));
                            continue;
                    }
                    subjectMask = false;
                    if (bodyMask) {
                        // we are currently inside of the body.
                        if ((null != boundaryValue) && (data.charAt(i) == '-') && (data.charAt(i + 1) == '-') && 
                                (data.regionMatches(i + 2, boundaryValue, 0, boundaryValue.length())))
                         {
                            // found the boundary, so we are no longer inside the body
                            bodyMask = false;
                            newData.append("--");
                            newData.append(boundaryValue);
                            // Advancing by the boundary length plus one leaves the loop increment
                            // on the character after the boundary text.
                            i += boundaryValue.length() + 1;
                            continue;
                        }
                    }
                    else if (data.regionMatches(i, CONTENT_TYPE, 0, CONTENT_TYPE.length())) {
                        newData.append(CONTENT_TYPE);
                        i += CONTENT_TYPE.length();
                        // probably only one space
                        while (data.charAt(i) == ' ') {
                            newData.append(' ');
                            i++;
                        }
                        
                        if (data.regionMatches(i, TEXT_PLAIN, 0, TEXT_PLAIN.length())) {
                            contentType = CONTENT_TEXT;
                            newData.append(TEXT_PLAIN);
                            i += TEXT_PLAIN.length() - 1;
                            continue;
                        }
                        else if (data.regionMatches(i, TEXT_HTML, 0, TEXT_HTML.length())) {
                            contentType = CONTENT_TEXT;
                            newData.append(TEXT_HTML);
                            i += TEXT_HTML.length() - 1;            
                            continue;
                        }
                        else if (data.regionMatches(i, TEXT_CALENDAR, 0, TEXT_CALENDAR.length())) {
                            contentType = CONTENT_CALENDAR;
                            // this is calendar data, so we are going to pass it 
                            // off to the calendar code.
                            i = processCalendarData(newData, data, i, filterBody, filterSubject, filterLocation);
                            return i;
                        }
                        else if (data.regionMatches(i, MULTIPART, 0, MULTIPART.length())) {
                            contentType = CONTENT_MULTIPART;
                            newData.append(MULTIPART);
                            i += MULTIPART.length();
                            boolean boundaryFound = true;
                            // The multipart header is copied up to boundary=; reaching a line end
                            // first means there is no boundary on this line.
                            while (true) {
                                if (data.regionMatches(i, BOUNDARY, 0, BOUNDARY.length())) {
                                    // found the beginning of the boundary data
                                    newData.append(BOUNDARY);
                                    i += BOUNDARY.length();
                                    break; //break out of while
                                }
                                else if ((data.charAt(i) == NL) || (data.charAt(i) == CR)) {
                                    // if there is NL CR, then we didn't find the beginning
                                    // of the boundary data.
                                    boundaryFound = false;
                                    break; //break out of while
                                }
                                else {
                                  newData.append(data.charAt(i));  
                                }
                                i++;
                            }
                            
                            if (!boundaryFound) {
                                // there was not boundary value
                                newData.append(data.charAt(i));
                                continue; // break to next fore loop iteration
                            }

                            // otherwise we have a boundary value.
                            StringBuilder temp = new StringBuilder();
                            // start outputing the new data into the new data field 
                            while ((data.charAt(i) != NL) && (data.charAt(i) != CR)) {
                                temp.append(data.charAt(i));
                                newData.append(data.charAt(i));
                                i++;
                            }
                            boundaryValue = temp.toString();
                            newData.append(data.charAt(i));
                            newLine = true;
                            continue; // break to next fore loop iteration
                        }
                    }
                    // Subject is only masked in header lines outside a masked body, so a body line
                    // beginning with "Subject:" is already hidden as body text.
                    if ((!bodyMask) && ((contentType == CONTENT_MULTIPART) || (contentType == CONTENT_TEXT)) &&
                        (filterSubject) && (data.regionMatches(i, SUBJECT_FIELD, 0, SUBJECT_FIELD.length()))) {
                        // a new line so a new field in the header
                        newData.append(SUBJECT_FIELD);
                        i += SUBJECT_FIELD.length() - 1;
                        subjectMask = true;
                        // we are still in the header data, so we can continue
                        continue; // break to next fore loop iteration
                    }
                }
            }
            else {
                // is a \n or \r character
                if (contentType == CONTENT_TEXT) {
                    if (filterBody) {
                        // The blank line is matched at its first character, which is copied; the
                        // rest of the CRLF CRLF sequence is copied by later iterations.
                        if (data.regionMatches(i, DB_NL_CR, 0, DB_NL_CR.length())) {
                            // we have hit the double \r\n\r\n start of the Body data
                            newData.append(data.charAt(i));
                            bodyMask = true;
                            newLine = true;
                            continue;
                        } // else not in the body data.
                    }
                }
                // either not filtering the body, not in multipart or text data
                newLine = true;
                newData.append(data.charAt(i));
                continue;
            }
           
            // While in a masked subject or body, each character is replaced by one asterisk so its
            // length is kept.
            if ((bodyMask) || (subjectMask)) {
                newData.append('*');
            }
            else {
                newData.append(data.charAt(i));
            }
        }
        return i;

    }


}
