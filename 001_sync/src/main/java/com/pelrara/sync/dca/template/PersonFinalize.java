package com.pelrara.sync.dca.template;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.config.DBEntry;
import com.pelrara.sync.dca.config.FieldMapEntry;
import com.pelrara.sync.dca.fieldmap.Converter;
import com.pelrara.sync.dca.fieldmap.ConverterInfo;
import com.pelrara.sync.dca.fieldmap.GenericCustomMapping;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SimpleLisp.Lisp;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import lotus.domino.Document;

/**
 * Class <code>PersonFinalize</code> is a GenericCustomMapping class for the Person form.
 * <p/>
 * It is specified via DCA R6PersonMap.nsf
 */
public class PersonFinalize extends GenericCustomMapping {

    /**
     * constant for <code>column name</code>: <code>AltFullNameSort</code>
     */
    private static final String DOM_ALTFULLNAMESORT = "AltFullNameSort";

    /**
     * domino field: <code>FullName</code>
     */
    private static final String DOM_FULLNAME = "FullName";

    /**
     * domino field: <code>CompanyNameYomi</code>
     */
    private static final String DOM_YOMICOMPANYNAME = "CompanyNameYomi";

    /**
     * domino field: <code>NameDisplayPref</code>
     */
    private static final String DOM_NAMEDISPLAYPREF = "NameDisplayPref";

    /**
     * domino field design template: <code>StdR4PersonalAddressBook</code>
     */
    private static final String DOM_STD4PADDRBOOK = "StdR4PersonalAddressBook";

    /**
     * Domino shared field (MiscLabel and MiscPhone)
     * domino field for Shared Email field Label 1:  <code>MiscLabel1</code>
     */
    private static final String DOM_MISCLABEL1 = "MiscLabel1";
    /**
     * domino field for Shared Email field Label 2:  <code>MiscLabel2</code>
     */
    private static final String DOM_MISCLABEL2 = "MiscLabel2";
    /**
     * domino field for Shared Email field Label 3:  <code>MiscLabel3</code>
     */
    private static final String DOM_MISCLABEL3 = "MiscLabel3";

    /**
     * domino field for Shared Email field Phone 1:  <code>MiscPhone1</code>
     */
    private static final String DOM_MISCPHONE1 = "MiscPhone1";
    /**
     * domino field for Shared Email field Phone 2:  <code>MiscPhone2</code>
     */
    private static final String DOM_MISCPHONE2 = "MiscPhone2";
    /**
     * domino field for Shared Email field Phone 3:  <code>MiscPhone3</code>
     */
    private static final String DOM_MISCPHONE3 = "MiscPhone3";

    /**
     * domino field Default value for MiscLabel1 field: <code>Other email 1</code>
     */
    private static final String DOM_MISCLABEL1_DEFAULT = "Other email 1";
    /**
     * domino field Default value for MiscLabel2 field: <code>Other email 2</code>
     */
    private static final String DOM_MISCLABEL2_DEFAULT = "Other email 2";
    /**
     * domino field Default value for MiscLabel3 field: <code>Other email 3</code>
     */
    private static final String DOM_MISCLABEL3_DEFAULT = "Other email 3";
    /**
     * LastName, FirstName:  <code>2</code>
     */
    private static final String LASTNAME_FIRSTNAME = "2";

    /**
     * domino fields keeping the saved email addresses
     */
    protected static final String[] NTS_EMAIL = {"nts_email1", "nts_email2", "nts_email3"};

    /**
     * domino fields keeping the saved internet addresses of the email addresses
     */
    protected static final String[] NTS_EMAIL_INTERNET = {"nts_emailInternet1", "nts_emailInternet2", "nts_emailInternet3"};

    /**
     * domino field primary email address.
     */
    protected static final String PRIMARY_EMAIL = "MailAddress";

    /**
     * domino email fields, reloaded from the field map in init
     */
    protected static final String[] DOM_EMAIL = {"Work0Email", "homeEmail", "Work1Email"};

    /**
     * domino alternate email fields, reloaded from the field map in init
     */
    protected static final String[] DOM_ALTEMAIL = {"email_1", "miscPhone1", "miscPhone3"};

    /**
     * TSS properties of the email fields
     */
    protected static final int[] TSS_EMAIL = {-5, -39, -44};

    /**
     * TSS properties of the alternate email fields
     */
    protected static final int[] TSS_ALTEMAIL = {-34, -122, -125};

    /**
     * Load domino field names from R6PersonMap.nsf
     *
     * @param converterInfo - DCA converter info
     */
    @Override
    public void init(ConverterInfo converterInfo) {

        // With no converter info the default field names are kept and no mapping check is done.
        if (null == converterInfo) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.template", "PersonFinalize", "init", 101, 0);
            }

            return;
        }

        int hits = 0;
        // Each entry is compared against every slot in both tables, so one entry whose ID appears
        // in both would be counted twice. The total only checks the number of matches, not that
        // each slot was filled.
        for (DBEntry db : converterInfo.getFieldMapEntries()) {
            FieldMapEntry fme = (FieldMapEntry) db;

            int name = fme.getSyncPropertyID();
            String field = fme.getFieldName();

            for (int i = 0; i < TSS_EMAIL.length; i++) {
                if (name == TSS_EMAIL[i]) {
                    // This writes into a static array, so the name loaded here is shared by every
                    // instance and stays until the next init call. Slots that find no match keep
                    // their built-in default names.
                    DOM_EMAIL[i] = field;
                    hits++;
                }
            }
            for (int i = 0; i < TSS_ALTEMAIL.length; i++) {
                if (name == TSS_ALTEMAIL[i]) {
                    DOM_ALTEMAIL[i] = field;
                    hits++;
                }
            }
        }

        // A shortfall is only logged. The lookups that follow then use whatever names the arrays
        // still hold.
        if (hits != (TSS_ALTEMAIL.length + TSS_EMAIL.length)) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "PersonFinalize", "init", 133, 0,
                        "Loading R6PersonMap.nsf:  Expected to find " + (TSS_ALTEMAIL.length + TSS_EMAIL.length) +
                                " only found: " + hits + " mapping for Email Fields.");
            }
        }
    } // end of public void init(ConverterInfo converterInfo)

    /**
     * method <code>exportDoc</code>
     *
     * @param syncObj - TSS SyncObj -- the object being exported
     * @param entry   - DCA Entry
     * @return <code>boolean</code> for success
     * @throws com.pelrara.sync.dca.CAException
     */
    @Override
    public boolean exportDoc(SyncObj syncObj, Entry entry) throws CAException {
        // load all the necessary Domino and TSS fields
        // Domino fields load via Notes Java API
        ContentStore cs = entry.getContentStoreContext();
        Document doc = entry.getProcessedDoc();

        // if Group
        if ("Group".equalsIgnoreCase(entry.getDocFormName())) {
            // 1)  TSS Group type is -2
            syncObj.setInformationType(ActionConstants.FIELD_TYPE_CONTACT_ID);

            // 2)  List Name is from Server
            //List Name (-310) <- ListName
            String listName = cs.getFieldAsString(doc, "ListName");
            // An empty list name is not sent, so the device keeps whatever value it already had
            // for that property.
            if (null != listName && !listName.isEmpty()) {
                syncObj.getData().setFieldValue(-310, new RawValue(listName));
            }

            // 3)  List Members are from Server
            //List Members (-311) <- Members (;)
            String members = cs.getFieldAsTextListString(doc, "Members");
            // Members are read as a text-list string; importDoc splits this property on ';' when
            // writing it back.
            if (null != members && !members.isEmpty()) {
                syncObj.getData().setFieldValue(-311, new RawValue(members));
            }


            // 4)  List Description is from Server
            //List Description (-313) <- ListDescription
            String listDescription = cs.getFieldAsString(doc, "ListDescription");
            if (null != listDescription && !listDescription.isEmpty()) {
                syncObj.getData().setFieldValue(-313, new RawValue(listDescription));
            }

            ActionDataObj actionData = syncObj.getData();
            String form = null;

            // The form name is attached to the sync data so the device can tell groups from
            // contacts. Without a form nothing is sent, and the null is only logged.
            if (syncObj.getForm() != null) {
                form = syncObj.getForm().toString();
                RawValue rawForm = new RawValue(form);
                actionData.addFieldValue(-312, rawForm);
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "exportDoc", 189, 0,
                            "Contact form is null");
                }
            }

            return true;
        } // end of if (Group)

        String altFullNameSort = cs.getFieldAsString(doc, DOM_ALTFULLNAMESORT);
        // A null value means the field is absent and no phonetic properties are sent. An empty
        // string still sends two empty values.
        if (altFullNameSort != null) {
            // split "lastName firstName" at the first (ideographic) space;
            // without a space the whole value is the last name
            int delimPos;
            // The scan stops at the first ASCII space or ideographic space (U+3000). A value with
            // a leading space therefore gets an empty last name and the rest as the first name.
            for (delimPos = 0; delimPos < altFullNameSort.length(); delimPos++) {
                char cur = altFullNameSort.charAt(delimPos);

                if (cur == ' ' || cur == '\u3000') {
                    break;
                }
            }

            String yomiLastName = null;
            String yomiFirstName = null;
            // If no separator is found, the whole value becomes the last name untrimmed and the
            // first name is empty. For example "Yamada" gives last "Yamada" and first "".
            if (delimPos == altFullNameSort.length()) {
                yomiLastName = altFullNameSort;
                yomiFirstName = "";
            } else {
                yomiLastName = altFullNameSort.substring(0, delimPos);
                // Only the first separator splits the value. For "Yamada Taro Jr" the first name
                // is "Taro Jr" before trimming.
                yomiFirstName =
                        altFullNameSort.substring((delimPos + 1), altFullNameSort.length());

                // truncate spaces on the position of top and end
                yomiLastName = truncateSpaces(yomiLastName);
                yomiFirstName = truncateSpaces(yomiFirstName);
            }
            ActionDataObj actionData = syncObj.getData();
            // SyncObj's LASTNAME_JP
            RawValue rawYomi = new RawValue(yomiLastName);
            // These two properties are the reverse of what importDoc reads. There the last name is
            // placed before the first name to rebuild AltFullNameSort.
            actionData.addFieldValue(-185, rawYomi);

            // SyncObj's FIRSTNAME_JP
            rawYomi = new RawValue(yomiFirstName);
            actionData.addFieldValue(-184, rawYomi);
        }

        String yomiCompanyName = cs.getFieldAsString(doc, DOM_YOMICOMPANYNAME);
        // The company reading is sent trimmed whenever the field exists, even if trimming leaves
        // it empty.
        if (yomiCompanyName != null) {
            // truncate spaces on the position of top and end
            yomiCompanyName = truncateSpaces(yomiCompanyName);
            ActionDataObj actionData = syncObj.getData();
            // SyncObj's COMPANY_YOMI
            RawValue rawYomi = new RawValue(yomiCompanyName);
            actionData.addFieldValue(-183, rawYomi);
        }

        ActionDataObj actionData = syncObj.getData();
        String form = null;

        // This is the same form tagging as the group branch. It is repeated here because the group
        // branch returns before reaching this point.
        if (syncObj.getForm() != null) {
            form = syncObj.getForm().toString();
            RawValue rawForm = new RawValue(form);
            actionData.addFieldValue(-312, rawForm);
        } else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "exportDoc", 297, 0,
                        "Contact form is null");
            }
        }


        /*
         * Shared Fields Processing
         */
        try {
            String template = cs.getDesignTemplateName();

            // Shared MiscLabel/MiscPhone processing applies only to documents built from the R4
            // personal address book template. Other templates are left alone.
            if (null != template) {

                if (template.equals(DOM_STD4PADDRBOOK)) {
                    boolean needSave1 = readDynamicField(DOM_MISCLABEL1, cs, syncObj, entry);
                    boolean needSave2 = readDynamicField(DOM_MISCLABEL2, cs, syncObj, entry);
                    boolean needSave3 = readDynamicField(DOM_MISCLABEL3, cs, syncObj, entry);
                    // All three labels are read before any save. The document is written once at
                    // most, even if several labels changed it.
                    if (needSave1 || needSave2 || needSave3) {
                        cs.updateDocument(entry.getProcessedDoc());
                    }
                }
            }
        } catch (Exception sharedF) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "PersonFinalize", "exportDoc", 322, 0,
                        "Error processing shared fields", sharedF);
            }
        }


        try {//->  replacing the email fields

            // The document is saved and its modified time is fetched only when the email
            // reconciliation changed it. Otherwise the sync timestamp is left as it was.
            if (updateEmailAddrAS(cs, syncObj, entry)) {
                cs.updateDocument(entry.getProcessedDoc());

                // pass back the server's modified timestamp to
                // the device for the sync log
                Date modDate = cs.getLastModified(entry.getProcessedDoc());
                if (null != modDate) {
                    // The device is sent the server's modification time after the save, so the
                    // sync log matches the stored document.
                    syncObj.setTimestamp(new java.sql.Timestamp(modDate.getTime()));
                }
            }
        } catch (Exception emailEx) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "PersonFinalize", "exportDoc", 340, 0,
                        "Error processing email saved fields.", emailEx);
            }
        }

        // Export reports success even when the shared-field or email steps failed, because those
        // failures are only logged.
        return true;
    } // end of public boolean exportDoc(SyncObj syncObj, Entry entry) throws CAException

    /**
     * Save email addresses in saved fields on server if necessary.
     *
     * @param cs      - ContentStoreContext
     * @param syncObj - TSS SyncObj
     * @param entry   - DCA Entry
     * @return <code>boolean</code> true if the server was modified
     */
    private boolean updateEmailAddrAS(ContentStore cs, SyncObj syncObj, Entry entry) {
        // Any change this method makes to doc is only stored if the caller saves when it returns
        // true.
        boolean updated = false;

        // process the individual email fields
        try {
            Document doc = entry.getProcessedDoc();

            // if MiscPhone2 (assistant) has a value, it is used as the third email address
            String assistant = cs.getFieldAsString(doc, DOM_MISCPHONE2);

            for (int i = 0; i < TSS_EMAIL.length; i++) {
                String emailValue = null;
                String altEmailValue = null;
                boolean assistantUsed = false;

                /*
                 * assistant use case: the third email takes the assistant value
                 * and the device's value for that property is discarded
                 */
                if (i == 2 && (null != assistant && !assistant.trim().isEmpty())) {
                    emailValue = assistant.trim();
                    syncObj.getData().setFieldValue(TSS_EMAIL[i],
                            new RawValue(emailValue));

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "updateEmailAddrAS", 388, 0,
                                "3rd email processing as assistant, no alt.");
                    }

                    assistantUsed = true;

                } else {
                    emailValue = syncObj.getData().getFieldValueAsString(TSS_EMAIL[i]);

                    altEmailValue = syncObj.getData().getFieldValueAsString(TSS_ALTEMAIL[i]);
                }

                String emailSavedValue = cs.getFieldAsString(doc, NTS_EMAIL[i]);
                String emailInternetValue = cs.getFieldAsString(doc, NTS_EMAIL_INTERNET[i]);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "updateEmailAddrAS", 395, 0,
                            "Email address (" + TSS_EMAIL[i] + ") = " + emailValue + ", alternate email (" + TSS_ALTEMAIL[i] + ") = "
                                    + altEmailValue + ", saved email (" + NTS_EMAIL[i] + ") = "
                                    + emailSavedValue + ", saved internet address (" + NTS_EMAIL_INTERNET[i] + ") = " + emailInternetValue);
                }

                // All four values are normalized to trimmed strings. From here on "empty" and
                // "absent" are treated alike.
                emailValue = (emailValue == null) ? "" : emailValue.trim();
                altEmailValue = (altEmailValue == null) ? "" : altEmailValue.trim();
                emailSavedValue = (emailSavedValue == null) ? "" : emailSavedValue.trim();
                emailInternetValue = (emailInternetValue == null) ? "" : emailInternetValue.trim();

                /* if the email value is empty but the alternate has one,
                 * use the alternate
                 */
                boolean useAlt = false;
                // The alternate value is copied into the sync data as the raw value, not the
                // trimmed string. emailValue, however, holds the trimmed one.
                if (emailValue.isEmpty() && !altEmailValue.isEmpty()) {
                    emailValue = altEmailValue;
                    syncObj.getData().setFieldValue(TSS_EMAIL[i],
                            syncObj.getData().getFieldValue(TSS_ALTEMAIL[i]));
                    useAlt = true;
                }

                // if the alternate was used, or there is no alternate value,
                // and a saved field exists, clear the value (except for the third email)
                if ((useAlt || (!assistantUsed && altEmailValue.isEmpty())) &&
                        cs.hasField(doc, NTS_EMAIL[i]) && (i != 2)) {
                    emailValue = "";
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "updateEmailAddrAS", 425, 0,
                                "clear fields for index " + i);
                    }
                }

                // Values containing CR or LF are treated like empty ones and go to the clearing
                // branch, so multi-line input is never written to the saved fields.
                if (!emailValue.isEmpty() && -1 == emailValue.indexOf('\n') && -1 == emailValue.indexOf('\r')) {
                    // case 1 good value, server saved is different
                    //  ie the value was modified  so set the new value
                    if (!emailValue.equals(emailSavedValue) && !useAlt) {
                        // iNotes overwrite scenario

                        String work1email = cs.getFieldAsString(doc, DOM_EMAIL[0]);

                        // DOM_EMAIL[0] is compared on purpose. If the third email equals the first
                        // mapped email field, the alternate value is used instead, even if it is
                        // empty.
                        if (i == 2 && !assistantUsed && null != work1email && emailValue.equals(work1email.trim())) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "updateEmailAddrAS",
                                        438, 0,
                                        "Using the alternate email address because iNotes overwrote the Work1Email field.");
                            }

                            emailValue = altEmailValue;
                            syncObj.getData().setFieldValue(TSS_EMAIL[i],
                                    syncObj.getData().getFieldValue(TSS_ALTEMAIL[i]));
                        }

                        // The saved field records what was last synced, so later exports can tell
                        // whether the device changed the value.
                        cs.setField(doc, NTS_EMAIL[i], emailValue);
                        String internetAddr =
                            AddressCacheManager.getInstance().getInternetAddress(emailValue, false, false, false, false, "PersonFinalize");
                        // The internet address is only written when the lookup returns something
                        // that differs, ignoring case, from the saved one. A failed lookup leaves
                        // the old saved address in place.
                        if ((null != internetAddr) && !internetAddr.isEmpty() && !internetAddr.equalsIgnoreCase(null != emailInternetValue ? emailInternetValue.trim() : null)) {
                            cs.setField(doc, NTS_EMAIL_INTERNET[i], internetAddr);
                        }

                        /*
                        * in case the value is the same as the alternate field
                        * or the assistant is used, the alternate field is not updated
                        */
                        if (!assistantUsed && !emailValue.equals(altEmailValue)) {
                            cs.setField(doc, DOM_ALTEMAIL[i], emailValue);
                        }

                        updated = true;

                        // case 2 value is the same as saved
                        //  AND the alternate value is different from the saved one => update
                        //  the saved and normal fields from the alternate value
                    } else if ((null != altEmailValue) && (altEmailValue.length() != 0) &&
                            !altEmailValue.equalsIgnoreCase(emailSavedValue)) {

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLentering("com.pelrara.sync.dca.template", "PersonFinalize", "updateEmailAddrAS",
                                    469, 0, "1", altEmailValue, emailSavedValue, emailValue);
                        }

                        // let's keep the saved field the same as the alternate value
                        if (!assistantUsed) {
                            cs.setField(doc, NTS_EMAIL[i], altEmailValue);

                            String internetAddr =
                                AddressCacheManager.getInstance().getInternetAddress(emailValue, false, false, false, false, "PersonFinalize");
                            if ((null != internetAddr) && !internetAddr.isEmpty() && !internetAddr.equalsIgnoreCase(null != emailInternetValue ? emailInternetValue.trim() : null)) {
                                cs.setField(doc, NTS_EMAIL_INTERNET[i], internetAddr);
                            }
                            /*
                            * check the server copy of the email field and only
                            * set it when the alternate was used or the value differs
                            */
                            String actualEmailValue = cs.getFieldAsString(doc, DOM_EMAIL[i]);

                            actualEmailValue = (null == actualEmailValue) ? "" : actualEmailValue.trim();

                            // The server email field is rewritten only when the alternate was used
                            // or its trimmed value differs. This avoids a needless document
                            // change.
                            if (useAlt || !altEmailValue.equals(actualEmailValue)) {
                                cs.setField(doc, DOM_EMAIL[i], altEmailValue);
                            }

                            syncObj.getData().setFieldValue(TSS_EMAIL[i],
                                    syncObj.getData().getFieldValue(TSS_ALTEMAIL[i]));
                            updated = true;
                        }
                        // case 3 -- otherwise copy the email field to the alternate field if
                        //  there is no alternate value, and save the converted internet address
                    } else {

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLentering("com.pelrara.sync.dca.template", "PersonFinalize", "updateEmailAddrAS",
                                    497, 0, "2", useAlt, altEmailValue, emailSavedValue, emailValue);
                        }

                        if (!assistantUsed) {
                            if ((null != altEmailValue) && altEmailValue.isEmpty()) {
                                cs.copyField(doc, doc, DOM_EMAIL[i], DOM_ALTEMAIL[i]);
                                updated = true;
                            }

                            String internetAddr =
                                AddressCacheManager.getInstance().getInternetAddress(emailValue, false, false, true, false, "PersonFinalize");
                            if ((null != internetAddr) && !internetAddr.isEmpty() && !internetAddr.equalsIgnoreCase(null != emailInternetValue ? emailInternetValue.trim() : null)) {
                                cs.setField(doc, NTS_EMAIL_INTERNET[i], internetAddr);
                                updated = true;
                            }
                        }
                    }
                } // if email value is not empty
                else if (cs.hasField(doc, NTS_EMAIL[i])) { // empty value, so remove saved fields
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "updateEmailAddrAS", 529, 0,
                                TSS_EMAIL[i] + " has no value.");
                    }

                    // check all places the value could be:  normal, alt, saved, converted
                    String checkField = cs.getFieldAsString(doc, DOM_EMAIL[i]);
                    // Each field is cleared only if it currently holds a value, so updated stays
                    // false when everything is already empty.
                    if (checkField != null && !checkField.isEmpty()) {
                        cs.setField(doc, DOM_EMAIL[i], "");
                        updated = true;
                    }

                    checkField = cs.getFieldAsString(doc, DOM_ALTEMAIL[i]);
                    if (checkField != null && !checkField.isEmpty()) {
                        cs.setField(doc, DOM_ALTEMAIL[i], "");
                        updated = true;
                    }

                    checkField = cs.getFieldAsString(doc, NTS_EMAIL[i]);
                    // Saved fields are removed rather than blanked, so a later hasField check
                    // takes the path for a document with no saved value.
                    if (checkField != null) {
                        cs.removeField(doc, NTS_EMAIL[i]);
                        updated = true;
                    }
                    checkField = cs.getFieldAsString(doc, NTS_EMAIL_INTERNET[i]);
                    if (checkField != null) {
                        cs.removeField(doc, NTS_EMAIL_INTERNET[i]);
                        updated = true;
                    }
                    // resend it to the device
                    syncObj.getData().setFieldValue(TSS_EMAIL[i], new RawValue(""));
                    syncObj.getData().setFieldValue(TSS_ALTEMAIL[i], new RawValue(""));
                }
            } // end of for loop
        } catch (Exception emailEx) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "PersonFinalize", "updateEmailAddrAS", 575, 0,
                        "Error processing email addresses", emailEx);
            }
        }

        return updated;
    }  // end of private boolean updateEmailAddrAS( ContentStore cs, SyncObj syncObj, Entry entry )


    /**
     * method <code>readDynamicField</code>
     *
     * @param label   - String
     * @param cs      - ContentStore
     * @param syncObj - SyncObj
     * @param e       - DCA Entry
     * @return <code>boolean</code> to perform a saving of the dominoDoc
     * @throws com.pelrara.sync.dca.CAException
     */
    private boolean readDynamicField(String label, ContentStore cs, SyncObj syncObj, Entry e)
            throws CAException {
        Document doc = e.getProcessedDoc();

        String labelValue = cs.getFieldAsString(doc, label);
        String fieldName = null;
        String valueField = null;
        int idxSP = 0;
        FieldMapEntry mapEntry = null;
        Value dominoValue = null;
        boolean needSave = false;

        // A label naming no mapped field, or a null label, leaves the sync data alone and returns
        // false.
        if (null != labelValue) {
            List<DBEntry> fieldMapEntries = e.getConverterInfo().getFieldMapEntries();
            Iterator<DBEntry> mappingIterator = fieldMapEntries.listIterator();
            while (mappingIterator.hasNext()) {
                mapEntry = (FieldMapEntry) mappingIterator.next();

                // Only mappings that carry a sync property can be targets. Others are skipped even
                // if their field name matches the label.
                if (!mapEntry.syncPropertyUse()) {
                    continue;
                }

                fieldName = mapEntry.getFieldName();

                // The label value is matched to a mapped field name, ignoring case. Only the first
                // match is processed, because each path below ends in break.
                if (fieldName != null && fieldName.equalsIgnoreCase(labelValue)) {
                    if (label.equalsIgnoreCase(DOM_MISCLABEL1)) {
                        dominoValue = cs.getField(doc, DOM_MISCPHONE1);
                        valueField = "MiscPhone1";
                    } else if (label.equalsIgnoreCase(DOM_MISCLABEL2)) {
                        dominoValue = cs.getField(doc, DOM_MISCPHONE2);
                        valueField = "MiscPhone2";
                    } else if (label.equalsIgnoreCase(DOM_MISCLABEL3)) {
                        dominoValue = cs.getField(doc, DOM_MISCPHONE3);
                        valueField = "MiscPhone3";
                    }

                    if (dominoValue != null) {
                        int fieldtype = dominoValue.getType(); //fetches the field datatype.
                        // convert a name list value when the mapping expects type 8
                        if (fieldtype == 7
                                && mapEntry.getFieldType() == 8) {
                            fieldtype = 8;
                            cs.convertName(dominoValue, 1);
                        } // then convert to the data type defined in the mapping
                        dominoValue.convertData(mapEntry.getFieldType());

                        Lisp l = e.getConverterInfo().getLisp();
                        Converter converter = new Converter(e.getConverterInfo());

                        RawValue rawValue =
                                converter.convertSyncPropertyValue(dominoValue, mapEntry, l);
                        // if we got nothing from the dominoValue, send an empty value
                        if (rawValue == null) {
                            rawValue = new RawValue("");
                        }

                        ActionDataObj actionData = syncObj.getData();
                        idxSP = mapEntry.getSyncPropertyID();
                        // Properties not yet present are added, and existing ones are overwritten,
                        // so exactly one value is kept per ID.
                        if (actionData.getFieldValue(idxSP) == null) {
                            actionData.addFieldValue(idxSP, rawValue);
                        } else {
                            actionData.setFieldValue(idxSP, rawValue);
                        }

                        Value mappedField = cs.getField(doc, mapEntry.getFieldName());
                        // If the mapped field already holds the same value, nothing is copied and
                        // no save is requested.
                        if (null != mappedField && dominoValue.equals(mappedField)) {
                            break;
                        }
                        // The MiscPhone value is copied into the field the label names. This keeps
                        // that field in step with the shared field.
                        cs.copyField(doc, doc, valueField, mapEntry.getFieldName());
                        needSave = true;
                        break;
                    }
                }
            } //  while
        } // if not null label

        return needSave;
    }

    /**
     * method <code>importDoc</code>
     *
     * @param syncObj - SyncObj
     * @param entry   - Entry
     * @return <code>boolean</code> - true for success
     * @throws com.pelrara.sync.dca.CAException
     */
    @Override
    public boolean importDoc(SyncObj syncObj, Entry entry) throws CAException {
        ActionDataObj actionData = syncObj.getData();
        ContentStore cs = entry.getContentStoreContext();

        // A group needs a list name (-310) before it is written as a group. A "Group" form without
        // one falls through to the contact handling below.
        if ("Group".equalsIgnoreCase(syncObj.getForm())) {

            // if syncObj has a list name
            if (syncObj.getData().containsField(-310)) {

                boolean saved = true;

                Document doc = entry.getProcessedDoc();


                try {
                    // Form and Type are both forced to Group so the server treats the document as
                    // a list.
                    cs.setField(doc, "Form", "Group");
                    cs.setField(doc, "Type", "Group");

                    if (syncObj.getData().containsField(-310)) {  // update the server field
                        cs.setField(doc, "ListName", syncObj.getData().getFieldValueAsString(-310));
                    }

                    if (syncObj.getData().containsField(-311)) {  // update the server field
                        String members = syncObj.getData().getFieldValueAsString(-311);

                        if (null != members) {
                            // Members are split on ';' with no trimming. Empty pieces between
                            // separators are kept, but trailing empty pieces are dropped, as
                            // String.split does.
                            String[] membersArray = members.split(";");

                            List<String> membersList = new ArrayList<String>();

                            for (String member : membersArray)
                                membersList.add(member);

                            cs.setField(doc, "Members", membersList);
                        }
                    }

                    if (syncObj.getData().containsField(-313)) {
                        cs.setField(doc, "ListDescription", syncObj.getData().getFieldValueAsString(-313));
                    }

                } catch (java.lang.Exception ex) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.template", "PersonFinalize", "importDoc", 752, 0,
                                "Exception connverting syncObj to Group\n" + syncObj, ex);
                    }
                    // A write failure makes the import return false, but the resync flag below is
                    // still considered.
                    saved = false;
                }

                DeviceType devType = cs.getCafSession().getTssDeviceType();
                // New lists from Android or Apple SyncML devices are flagged for resync. This lets
                // the device receive fields the server adds on creation.
                if (null != devType && (devType.isAndroidSyncMLDevice() ||
                        devType.isAppleSyncMLDevice()) && entry.isNewEntry()) {

                    if (XLog.isLoggable(XLog.FINER)) {
                        XLog.zIMPLfiner("com.pelrara.sync.dca.template", "PersonFinalize", "importDoc", 760, 0,
                                "Marking the contact for resync to possibly add X-LOOKUP fields to the VCARD");
                    }

                    // every time a new entry is created on the server
                    // we set the resync flag
                    entry.setResync();
                }


                return saved;
            } // end of if (Group Contact)
        } // end of if Group


        String yomiFirstName = null;
        String yomiLastName = null;
        String yomiCompanyName = null;

        /*
         * Handle Japanese Phonetic Names, to construct the AltFullNameSort field
         * in the domino doc, from the syncobj fields
         */
        RawValue rawValue = actionData.getFieldValue(-184);
        if (rawValue != null) {
            yomiFirstName = rawValue.toString();
            // truncate spaces on the position of top and end
            yomiFirstName = truncateSpaces(yomiFirstName);
        }

        rawValue = actionData.getFieldValue(-185);
        if (rawValue != null) {
            yomiLastName = rawValue.toString();
            // truncate spaces on the position of top and end
            yomiLastName = truncateSpaces(yomiLastName);
        }

        // The phonetic sort name is written when either part arrives. The last name goes first
        // with one ASCII space, the reverse of the split in exportDoc. For example last "Yamada"
        // and first "Taro" give "Yamada Taro".
        if (yomiFirstName != null || yomiLastName != null) {
            String altFullNameSort = null;

            if (yomiFirstName == null) {
                yomiFirstName = "";
            }

            if (yomiLastName == null) {
                yomiLastName = "";
            }

            // With no first name, only the last name is stored, so no trailing space is written.
            if (yomiFirstName.length() == 0) {
                altFullNameSort = yomiLastName;
            } else {
                altFullNameSort = yomiLastName + " " + yomiFirstName;
            }

            Document doc = entry.getProcessedDoc();
            cs.setField(doc, DOM_ALTFULLNAMESORT, altFullNameSort);
        }

        rawValue = actionData.getFieldValue(-183);
        if (rawValue != null) {
            yomiCompanyName = rawValue.toString();
            // truncate spaces on the position of top and end
            yomiCompanyName = truncateSpaces(yomiCompanyName);
        }

        // A company reading that trims to empty is still written, which clears the server field.
        if (yomiCompanyName != null) {
            Document doc = entry.getProcessedDoc();
            cs.setField(doc, DOM_YOMICOMPANYNAME, yomiCompanyName);
        }

        try {
            // The name display preference and $NoPurge are set only for newly created documents,
            // so existing user settings are never overwritten.
            if (entry.isNewEntry()) {
                // directory profile
                Document docProfile = cs.getProfileDoc("DirectoryProfile", null, false);

                // LASTNAME_FIRSTNAME is the fallback when there is no directory profile. A profile
                // whose NameDisplay field is missing gives null, and the fallback below applies.
                String nameDiaplayPref = LASTNAME_FIRSTNAME;
                if (null != docProfile) {

                    nameDiaplayPref = cs.getFieldAsString(docProfile, "NameDisplay");
                    // The profile document is recycled as soon as its one field has been read.
                    ContentStore.recycleDominoObject(docProfile);
                }

                Document doc = entry.getProcessedDoc();
                if (null != nameDiaplayPref) {
                    // Only "1" and "2" are accepted. Any other value, including an empty one, is
                    // stored as "2".
                    if (nameDiaplayPref.equals("1") || nameDiaplayPref.equals("2")) {
                        cs.setField(doc, DOM_NAMEDISPLAYPREF, nameDiaplayPref);
                    } else {
                        cs.setField(doc, DOM_NAMEDISPLAYPREF, LASTNAME_FIRSTNAME);
                    }
                } else {
                    cs.setField(doc, DOM_NAMEDISPLAYPREF, LASTNAME_FIRSTNAME);
                }

                cs.setField(doc, "$NoPurge", "1");
            }
        } catch (Exception profileErr) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "PersonFinalize", "importDoc", 890, 0,
                        "Unable to read DirectoryProfile. NameDisplay preference default value (\"2\") taken.",
                        profileErr);
            }
        }

        /*
         * Shared Fields
         */
        try {
            String template = cs.getDesignTemplateName();
            Document doc = entry.getProcessedDoc();

            // For the R4 personal address book template, the MiscPhone fields are refilled from
            // the fields their labels name. For other templates, an assistant value moves the two
            // mapped work emails into miscPhone2/3.
            if (null != template && template.equals(DOM_STD4PADDRBOOK)) {
                updateDynamicField(doc, DOM_MISCLABEL1, cs);
                updateDynamicField(doc, DOM_MISCLABEL2, cs);
                updateDynamicField(doc, DOM_MISCLABEL3, cs);
            } else {    // 'miscPhone2' holds the assistant value if present
                String assistant = cs.getFieldAsString(doc, "miscPhone2");

                if (null != assistant && !assistant.isEmpty()) {
                    // copyField here names the source field before the target, matching its other
                    // uses. So work1email overwrites the same miscPhone2 that was just found to be
                    // non-empty.
                    cs.copyField(doc, doc, "work1email", "miscPhone2");
                    cs.copyField(doc, doc, "work2email", "miscPhone3");
                }
            }
        } catch (Exception sharedF) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "PersonFinalize", "importDoc", 917, 0,
                        "Error processing shared fields", sharedF);
            }
        }


        try {
            StringBuilder fullName = new StringBuilder();

            // The name is built as -2, -3, -1 in that order, each separated by one space, and
            // stored as FullName before anything is prepended.
            buildFullName(fullName, actionData.getFieldValue(-2), true);
            buildFullName(fullName, actionData.getFieldValue(-3), true);
            buildFullName(fullName, actionData.getFieldValue(-1), true);

            Document doc = entry.getProcessedDoc();
            cs.setField(doc, DOM_FULLNAME, fullName.toString());

            // The -11 value is put in front and -166 is appended after the FullName save, so only
            // the input fields carry them.
            buildFullName(fullName, actionData.getFieldValue(-11), false);
            buildFullName(fullName, actionData.getFieldValue(-166), true);

            // XXX in the future, we could set this field *only* if display as
            // XXX changed in the new record
            cs.setField(doc, "FullNameInput", fullName.toString());
            cs.setField(doc, "NameHelperInput", fullName.toString());

            // if the mail address is empty, clear the internet address as well
            String mailAddr = cs.getFieldAsString(doc, "MailAddress");
            // An empty or missing MailAddress also clears InternetAddress, so no stale internet
            // address is left with it.
            if (null == mailAddr || mailAddr.length() == 0) {
                cs.setField(doc, "InternetAddress", "");
            }

            if (entry.isNewEntry()) {
                // The SametimeLogin value is captured before computeWithForm, because the form's
                // formulas may fill it in.
                String prevSametimeLogin = cs.getFieldAsString(doc, "SametimeLogin");
                doc.computeWithForm(false, false);


                // if there was no previous SametimeLogin value, keep the field empty
                if (null == prevSametimeLogin || prevSametimeLogin.isEmpty()) {
                    cs.setField(doc, "SametimeLogin", "");
                }
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "PersonFinalize", "importDoc", 960, 0,
                        "Error processing FullName from device contact", ex);
            }
        }

        DeviceType devType = cs.getCafSession().getTssDeviceType();

        // New contacts from Android or Apple SyncML devices are flagged for resync. The device
        // then gets the fields the server computed.
        if (null != devType && (devType.isAndroidSyncMLDevice() ||
                devType.isAppleSyncMLDevice()) && entry.isNewEntry()) {
            if (XLog.isLoggable(XLog.FINER)) {
                XLog.zIMPLfiner("com.pelrara.sync.dca.template", "PersonFinalize", "importDoc", 966, 0,
                        "Marking the contact for resync to possibly add X-LOOKUP fields to the VCARD");
            }

            // every time a new contact is created on the server
            // we set the resync flag
            entry.setResync();
        }

        return true;
    } // end of public boolean importDoc(SyncObj syncObj, Entry entry) throws CAException

    /**
     * Method to build the full string using a builder. If append is true
     * the string is added to the end of the builder string
     * else it is added to the beginning of the builder string.
     *
     * @param fullName to put in the new value
     * @param v        - RawValue
     * @param append   - boolean
     */
    private void buildFullName(StringBuilder fullName, RawValue v, boolean append) {
        // Missing or non-string values are skipped, so absent name parts add no extra spaces.
        if (v == null || !v.isString()) {
            return;
        }

        String name = v.toString();
        if (name.length() > 0) {
            if (append) {
                if (fullName.length() > 0) {
                    fullName.append(' ');
                }
                fullName.append(name);
            } else {
                // When prepending, the space goes in first and the name in front of it. For "B"
                // before "A C" the result is "B A C".
                if (fullName.length() > 0) {
                    fullName.insert(0, ' ');
                }
                fullName.insert(0, name);
            }
        }
    }


    /**
     * method <code>updateDynamicField</code>
     *
     * @param doc   - Domino Document
     * @param label - label tagged to the shared field
     * @param cs    - ContentStore
     * @throws com.pelrara.sync.dca.CAException
     */
    private void updateDynamicField(Document doc, String label, ContentStore cs)
            throws CAException {

        String labelValue = cs.getFieldAsString(doc, label);

        // MiscLabeln field has not been set before. So, set with default value.
        if (null == labelValue) {
            // save default value
            if (label.equalsIgnoreCase(DOM_MISCLABEL1)) {
                cs.setField(doc, DOM_MISCLABEL1, DOM_MISCLABEL1_DEFAULT);

                // DOM_MISCPHONE initial value is null. Therefore, only update DOM_MISCPHONE
                // with empty value.
                cs.setField(doc, DOM_MISCPHONE1, "");
            } else if (label.equalsIgnoreCase(DOM_MISCLABEL2)) {
                cs.setField(doc, DOM_MISCLABEL2, DOM_MISCLABEL2_DEFAULT);

                // DOM_MISCPHONE initial value is null. Therefore, only update DOM_MISCPHONE
                // with empty value.
                cs.setField(doc, DOM_MISCPHONE2, "");
            } else if (label.equalsIgnoreCase(DOM_MISCLABEL3)) {
                cs.setField(doc, DOM_MISCLABEL3, DOM_MISCLABEL3_DEFAULT);

                // DOM_MISCPHONE initial value is null. Therefore, only update DOM_MISCPHONE
                // with empty value.
                cs.setField(doc, DOM_MISCPHONE3, "");
            }

            // read the label value again after setting the default
            labelValue = cs.getFieldAsString(doc, label);
        }

        // The label names the source field. Its value is copied into the MiscPhone slot, or an
        // empty string is written when that field exists but holds no values. A missing field
        // leaves the slot as it was.
        if (null != labelValue) {
            Value mappedValue = cs.getField(doc, labelValue);

            if (null != mappedValue) {
                // Save DynamicValue
                if (label.equalsIgnoreCase(DOM_MISCLABEL1)) {

                    if (mappedValue.getValueCount() > 0) {
                        cs.setField(doc, DOM_MISCPHONE1, mappedValue);
                    } else {
                        cs.setField(doc, DOM_MISCPHONE1, "");
                    }
                } else if (label.equalsIgnoreCase(DOM_MISCLABEL2)) {

                    if (mappedValue.getValueCount() > 0) {
                        cs.setField(doc, DOM_MISCPHONE2, mappedValue);
                    } else {
                        cs.setField(doc, DOM_MISCPHONE2, "");
                    }
                } else if (label.equalsIgnoreCase(DOM_MISCLABEL3)) {

                    if (mappedValue.getValueCount() > 0) {
                        cs.setField(doc, DOM_MISCPHONE3, mappedValue);
                    } else {
                        cs.setField(doc, DOM_MISCPHONE3, "");
                    }
                }

            }
        }

    }

    /**
     * Method to truncate spaces of the Japanese Phonetic Name.
     *
     * @param orgStr String to truncate spaces.
     * @return truncated string
     */
    private static String truncateSpaces(String orgStr) {
        String retStr = orgStr;

        if (retStr != null) {
            int beginIndex;
            int endIndex = retStr.length();

            // Leading ASCII and ideographic spaces are skipped. The loop stops at the first other
            // character.
            for (beginIndex = 0; beginIndex < endIndex; beginIndex++) {
                char cur = retStr.charAt(beginIndex);

                if (cur == ' ' || cur == '\u3000') {
                    continue;
                }

                break;
            }

            endIndex--;
            // The backward scan never passes beginIndex, so an all-space input ends with endIndex
            // below beginIndex.
            for (; endIndex >= beginIndex; endIndex--) {
                char cur = retStr.charAt(endIndex);

                if (cur == ' ' || cur == '\u3000') {
                    continue;
                }

                break;
            }

            if (beginIndex <= endIndex) {
                retStr = retStr.substring(beginIndex, endIndex + 1);
            } else {
                retStr = "";
            }

        }

        return (retStr);
    } // end of private static String truncateSpaces( String orgStr ) {


    /**
     * No additional search criteria are used to find the corresponding contact.
     *
     * @param syncObj    - TSS SyncObj
     * @param entry      - DCA Entry
     * @param serverTZ   - server time zone
     * @return always <code>null</code>
     */
    @Override
    public String findCorrespondingDoc(SyncObj syncObj, Entry entry, TimeZone serverTZ) {
        // Returning null means no extra search criteria are used to match an existing contact.
        return null;
    }


    /**
     * method <code>prepareDominoEntry</code>
     *
     * @param syncObj - SyncObj
     * @param entry   - Entry
     * @return <code>boolean</code> - validate the Domino Entry
     * @throws com.pelrara.sync.dca.CAException
     */
    @Override
    public boolean prepareDominoEntry(SyncObj syncObj, Entry entry) throws CAException {
        ContentStore cs = entry.getContentStoreContext();

        // always copy the device email values to the saved email fields;
        // for ActiveSync, check the email values against the server copies first
        boolean isActiveSync = (ActionConstants.SyncProtocol.ACTIVESYNC == (cs.getCafSession().getProtocolType()));

        // The ActiveSync check must run before duplication. It removes device values that only
        // echo the saved internet address, so those are not copied into the saved fields.
        if (isActiveSync) {
            emailAddrCheckAS(syncObj, entry);
        }

        try {
            // A failed duplication is logged at FINE level and the entry is still prepared.
            emailAddrDuplicateFields(cs, syncObj, entry, isActiveSync);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.dca.template", "PersonFinalize", "prepareDominoEntry", 1164, 0,
                        "Unable to duplicate Email fields", e);
            }
        }
        DeviceType devType = cs.getCafSession().getTssDeviceType();

        // devType is checked for null here, as in importDoc.
        if (null != devType && (devType.isAndroidSyncMLDevice() || devType.isOutlookSyncMLDevice())) {
            try {
                RawValue primary = syncObj.getData().getFieldValue(-118);
                Document doc = entry.getProcessedDoc();
                String mailAddr = cs.getFieldAsString(doc, PRIMARY_EMAIL);
                if (null != mailAddr) {
                    mailAddr = mailAddr.trim();
                    // Canonical names start with "CN=". They are abbreviated so they compare equal
                    // to values the device sent.
                    if ((mailAddr.startsWith("CN=") || mailAddr.startsWith("cn="))) {
                        // domino objects return canonical names
                        mailAddr = cs.getAbbreviatedName(mailAddr);
                    }
                }

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "prepareDominoEntry", 1186, 0,
                            "Primary Addresses: device=" + ((null == primary) ? "null" : primary.toString()) + " and server=" + mailAddr);
                }

                // An empty server primary leaves the device's primary (-118) as it was.
                if ((null != mailAddr) && !mailAddr.isEmpty()) {
                    boolean match = false;
                    String srvVal = null;
                    RawValue tssVal = null;

                    for (int i = 0; i < DOM_EMAIL.length; i++) {
                        srvVal = cs.getFieldAsString(doc, DOM_EMAIL[i]);

                        if (null != srvVal) {
                            srvVal = srvVal.trim();
                            if ((srvVal.startsWith("CN=") || srvVal.startsWith("cn="))) {
                                // domino objects return canonical names
                                srvVal = cs.getAbbreviatedName(srvVal);
                            }
                        }

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "prepareDominoEntry",
                                    1204, 0, srvVal + " is mail address field " + i);
                        }
                        // A server email field matching the primary, ignoring case, makes the
                        // device's value for that slot the primary. If the device sent nothing
                        // there, its own primary is kept. The loop does not stop, so a later match
                        // overwrites an earlier one.
                        if ((null != srvVal) && srvVal.equalsIgnoreCase(mailAddr)) {
                            tssVal = syncObj.getData().getFieldValue(TSS_EMAIL[i]);

                            if ((null != tssVal) && tssVal.getLength() > 0) {
                                syncObj.getData().setFieldValue(-118, tssVal);
                                match = true;
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize",
                                            "prepareDominoEntry", 1214, 0, srvVal + " set as primary address");
                                }
                            } else {
                                match = true;
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize",
                                            "prepareDominoEntry", 1220, 0, "Using value sent from device.");
                                }
                            }
                        }
                    }

                    /* keep current settings since server's primary has preference over
                    * device side field transmission
                    */
                    if (!match) {
                        syncObj.getData().setFieldValue(-118, new RawValue(mailAddr));

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "prepareDominoEntry",
                                    1230, 0, "keeping existing server side primary mail: " + mailAddr);
                        }
                    }
                }
            } catch (Exception err) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.dca.template", "PersonFinalize", "prepareDominoEntry", 1236, 0,
                            "Unable to check for primary mail address", err);
                }
            }
        }

        // Preparation always reports the entry as valid; every check here only adjusts sync data
        // or logs.
        return true;
    } // end of public boolean prepareDominoEntry( SyncObj syncObj, Entry entry )  throws CAException

    /**
     * Always duplicate the values of email fields 1..3 into the alternate and saved fields.
     */
    private void emailAddrDuplicateFields(ContentStore cs, SyncObj syncObj, Entry entry, boolean isActiveSync)
            throws CAException {
        Document doc = entry.getProcessedDoc();

        for (int i = 0; i < TSS_EMAIL.length; i++) {
            RawValue tssVal = syncObj.getData().getFieldValue(TSS_EMAIL[i]);
            // Absent properties are skipped, so the saved fields for slots the device did not send
            // stay unchanged.
            if (null != tssVal) {
                syncObj.getData().setFieldValue(TSS_ALTEMAIL[i], tssVal);

                String emailValue = tssVal.toString();
                // The saved field takes the untrimmed device value. The export comparison trims
                // both sides, so surrounding spaces do not count as a change.
                cs.setField(doc, NTS_EMAIL[i], emailValue);

                // for activesync, also set the internet address
                if (isActiveSync) {
                    String internetAddr =
                        AddressCacheManager.getInstance().getInternetAddress(emailValue, false, false, false, false, "PersonFinalize");
                    // A failed lookup leaves any older saved internet address in place.
                    if ((null != internetAddr) && !internetAddr.isEmpty()) {
                        cs.setField(doc, NTS_EMAIL_INTERNET[i], internetAddr);
                    }
                }
            }
        }
    }

    /**
     * For the AS protocol, check whether an email value sent from the device equals the saved
     * internet address of a different saved email value. If it does, remove the field from the
     * sync data, so that the server copy is not overwritten by this value. If that value is also
     * the primary address and the server has a primary field, the primary is removed as well.
     */
    private void emailAddrCheckAS(SyncObj syncObj, Entry entry) throws CAException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.template", "PersonFinalize", "emailAddrCheckAS", 1303, 0);
        }

        String prim = syncObj.getData().getFieldValueAsString(-118);

        // check if any of the email fields has the same value as the saved internet address field;
        // if so, remove the field so the server copy is preserved
        int[] fieldIDs = new int[]{-5, -39, -44};

        List<Object> syncProperties = syncObj.getData().getFieldNamesList();
        List<Object> syncPropertyValues = syncObj.getData().getFieldValuesList();

        for (int idxIDs = 0; idxIDs < fieldIDs.length; idxIDs++) {

            // The name and value lists are assumed to run in parallel. The bounds check guards
            // against a value list shorter than the name list.
            int idxSP = syncProperties.indexOf(fieldIDs[idxIDs]);

            RawValue rawValue = null;

            if ((idxSP >= 0) && idxSP < syncPropertyValues.size()) {
                rawValue = (RawValue) syncPropertyValues.get(idxSP);

                if (null != rawValue) {
                    String valueString = rawValue.toString();

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize", "emailAddrCheckAS", 1330, 0,
                                syncProperties.get(idxSP).toString() + "value is " + valueString);
                    }

                    if (valueString.length() > 0) {
                        ContentStore cs = entry.getContentStoreContext();
                        Document doc = entry.getProcessedDoc();

                        // the saved email field contains a different value
                        String domFieldValue = cs.getFieldAsString(doc, NTS_EMAIL[idxIDs]);
                        // Only a non-empty saved value that differs, ignoring case, is checked. A
                        // device value equal to the saved address is left to sync normally.
                        if (null != domFieldValue && domFieldValue.length() > 0
                                && !valueString.equalsIgnoreCase(domFieldValue)) {
                            // the saved internet address may not be set; in that case
                            // look it up in the address cache if enabled
                            String internetAddr = cs.getFieldAsString(doc, NTS_EMAIL_INTERNET[idxIDs]);
                            if ((null == internetAddr) || (internetAddr.length() == 0)) {
                                // A missing saved internet address is looked up only when the
                                // ActiveSync contacts address cache is enabled. Otherwise a null
                                // never matches below.
                                if (Configuration.NTS_ADDRESSCACHE_ENABLED_AS_CONTACTS.getBoolean()) {
                                    internetAddr = AddressCacheManager.getInstance().getInternetAddress(domFieldValue, false, false, false, false, "PersonFinalize");
                                }
                            }

                            // The device sent back the internet form of the saved address.
                            // Dropping the property keeps the server's original value rather than
                            // replacing it with the converted form.
                            if (valueString.equalsIgnoreCase(internetAddr)) {
                                // remove the device value so the server keeps its copy for that field
                                syncObj.getData().removeField(fieldIDs[idxIDs]);

                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize",
                                            "emailAddrCheckAS", 1357, 0, "use server's copy for " + fieldIDs[idxIDs]);
                                }

                                // The primary is compared case-sensitively, unlike the email test
                                // above. It is only dropped when the server already has a
                                // MailAddress field to keep.
                                if (valueString.equals(prim) && cs.hasField(doc, PRIMARY_EMAIL)) {
                                    // remove the primary, server should have it already
                                    syncObj.getData().removeField(-118);

                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "PersonFinalize",
                                                "emailAddrCheckAS", 1365, 0, "use server's copy of primary field");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
