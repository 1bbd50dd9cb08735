/*
 * Rewrites the body fields of a mail sync object for the device of one session, replacing content
 * the device must not receive or cannot show with a localized notice, and adjusts HTML bodies
 * before they go out. The three handle methods read device capabilities, locale and configuration
 * from the CAFSession given to the constructor. They build a plain-text and an HTML notice in two
 * StringBuilders and write them into the object's data fields with a matching content type. When
 * they replace content they also clear the attachments and drop one more field, and they return
 * true only when the original content was left alone. The static generateReplacementMessage
 * assembles a notice from a base message plus optional view and install options, and the three
 * static fixup methods edit a DominoHtmlBody in place.
 */
package com.pelrara.sync.caf.transforms;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CompanionUrlBuilder;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoHtmlBody;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ToDoUrlBuilder;

import java.security.InvalidParameterException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Instance state serves only the handle methods; the static message builder and fixups need no
 * instance.
 */
public class CafMailTransforms
{
    /**
     * Source of device type, locale, user agent, device id and external server URL; the handle
     * methods dereference it on their main paths, so it must be set before they run.
     */
    CAFSession cafSession;
    SessionInfo tssSession;

    /**
     * Literal the two pre fixups search for before changing a body; a body without it is left as
     * is.
     */
    static final String PRE_TAG_START = "<pre>";
    // pre tag style to be inserted into the head section
    static final String PRE_WORDWRAP_STYLE = "<style type=\"text/css\">pre { white-space: pre-wrap }</style>\r\n";

    /*
     * Mail transforms applied to a sync object for the device of the given session.
     */
    public CafMailTransforms(CAFSession cafSession)
    {
        // The reference is stored even when null, in which case tssSession is never fetched and
        // stays null.
        this.cafSession = cafSession;
        if (null != cafSession)
            tssSession = cafSession.getTSSSession();
    }

    /**
     * Replaces the content of a prevent-copy mail with a notice message when the device does not
     * support keeping mail private and the server is configured to remove such content.
     *
     * Returns 'true' if the original content remains, 'false' if it was replaced.
     */
    public boolean handlePreventCopyTransform(SyncObj syncObj)
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.caf.transforms", "CafMailTransforms", "handlePreventCopyTransform",
                    69, 0, "NameField=" + syncObj.getNameField(),
                    "DeviceType=" + cafSession.getTssDeviceType());
        }
        // Both builders start empty; generateReplacementMessage appends to them, and an HTML
        // builder that is still empty afterwards selects the plain-text content type below.
        StringBuilder newPlainTextMailBody = new StringBuilder();
        StringBuilder newHtmlMailBody = new StringBuilder();

        boolean originalContentRemains = true;
        // With removal switched off in configuration the object is returned untouched, before any
        // device check is made.
        if (!Configuration.NTS_BACKENDMANAGER_REMOVECONTENTWHENPREVENTCOPYING.getBoolean())
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.caf.transforms", "CafMailTransforms", "handlePreventCopyTransform",
                                  78, 0, "Returning original message because " +
                                  "NTS_BACKENDMANAGER_REMOVECONTENTWHENPREVENTCOPYING is true");
            }
            return originalContentRemains;
        }
        
        // Only devices that cannot keep mail private get a notice; capable devices skip to the
        // exit trace and return true.
        if (!cafSession.supportsKeepPrivateEmail()) 
        {
            // No companion link is offered when the request comes from the companion application itself.
            boolean companionApplicationIsMakingRequest =
                (null != cafSession.getUserAgent() && cafSession.getUserAgent().startsWith("TravelerCompanion"));
            // Used both for choosing the companion path and, passed on, for the option tests
            // inside generateReplacementMessage.
            DeviceType devType = cafSession.getTssDeviceType();
            
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.caf.transforms", "CafMailTransforms", "handlePreventCopyTransform",
                        92, 0,  "companionApplicationIsMakingRequest=" + companionApplicationIsMakingRequest);
            }

            // A companion URL builder is created only for the listed device families and only when
            // the user agent does not mark the companion itself; every other device gets a notice
            // built without one.
            if (!companionApplicationIsMakingRequest && (devType.isAppleActiveSyncDevice() || devType.isMaaS360AppleDevice()) ) 
            {
                try
                {
                    // If InvalidParameterException is thrown here, the catch below puts only the
                    // base notice into the plain-text body.
                    CompanionUrlBuilder companionUrl = new CompanionUrlBuilder(tssSession.getHttpLoginName(),
                            tssSession.getCollectionId(), cafSession.getDeviceId(), cafSession.getExternalServerURL());
                    // Passing the builder lets generateReplacementMessage add companion view and
                    // install options for email items, using the item's LGUID in the view URL.
                    generateReplacementMessage(devType, syncObj.getInformationType(), "ESM_DCA_305", companionUrl,
                            syncObj.getLGUID(), cafSession. getLocale(), newHtmlMailBody, newPlainTextMailBody);
                }
                catch (InvalidParameterException e)
                {
                    // No companion URL; fall back to the standard replacement message.
                    newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DCA_305", cafSession.getLocale()));
                }
            }
            else 
            {
                // With a null URL builder the companion options are skipped, but other configured
                // options can still be added to the notice.
                generateReplacementMessage(devType, syncObj.getInformationType(), "ESM_DCA_305", null,
                        syncObj.getLGUID(), cafSession. getLocale(), newHtmlMailBody, newPlainTextMailBody);
            }

            // Plain text body
            syncObj.getData().setFieldValue(-243, new RawValue(newPlainTextMailBody.toString()));

            // Set the item content type based on the formatting of the new body.
            if (1 > newHtmlMailBody.length())
            {
                // No HTML notice was built, so the HTML body field written in the other branch is
                // removed and the plain notice becomes the only body.
                syncObj.getData().removeField(-276);
                // The content type must match the remaining body; leaving an HTML type here would
                // describe a body that no longer exists.
                syncObj.getData().setFieldValue(-255, new RawValue("text/plain; charset=UTF-8"));
            }
            else
            {
                // Right-to-left locales get the message wrapped in an RTL paragraph
                if (SyncLocale.isLocaleRightToLeft(cafSession.getLocale()))
                {
                    // Wrapping happens after generation so the paragraph encloses the whole
                    // notice: a notice "X" becomes "<p dir="rtl">X</p>".
                    newHtmlMailBody.insert(0, "<p dir=\"rtl\">");
                    newHtmlMailBody.append("</p>");
                }

                // Overwrites the original HTML body, so the device no longer receives the
                // protected content in either form.
                syncObj.getData().setFieldValue(-276, new RawValue(newHtmlMailBody.toString()));
                syncObj.getData().setFieldValue(-255, new RawValue("text/html; charset=UTF-8"));
            }
            
            // The original attachments and MIME content no longer belong to the replaced message.
            syncObj.clearAttachments();
            // Dropped together with the attachments; the other two handlers remove the same field
            // whenever they replace content.
            syncObj.getData().removeField(-270);
            // Set only after every field change, so a true return always means the fields were not
            // rewritten by this method.
            originalContentRemains = false;
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.caf.transforms", "CafMailTransforms", "handlePreventCopyTransform",
                    150, 0,  "Original message retained=" + originalContentRemains);
        }
        return originalContentRemains;
    }

    /**
     * Value of the truncated-size field that handleMailEncryptTransform treats as no decryption
     * result; when the field holds it, the capable-device branch builds no notice and the original
     * stays.
     */
    public static final int ENCRYPTED_BODY_SIZE_UNKNOWN = -1;

    /**
     * Replaces the content of an encrypted mail with an explanatory message when the device cannot
     * show it, or when decryption for a device that supports encrypted mail did not produce a body.
     *
     * Returns 'true' if the original content remains, 'false' if it was replaced.
     */
    public boolean handleMailEncryptTransform(SyncObj syncObj)
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.caf.transforms", "CafMailTransforms", "handleMailEncryptTransform",
                    172, 0,  "NameField=" + syncObj.getNameField(), "DeviceType=" + cafSession.getTssDeviceType());
        }
        boolean originalContentRemains = true;

        StringBuilder newPlainTextMailBody = new StringBuilder();
        StringBuilder newHtmlMailBody = new StringBuilder();

        // Alias for the object's data fields; all reads and writes below go through it.
        ActionDataObj fields = syncObj.getData();
        // Devices without encrypted-mail support get a notice on every path; capable devices get
        // one only when decryption left no body.
        if (!cafSession.supportsEncryptedEmail())
        {
            // Dereferenced unconditionally by the condition below, so the dispatch data must carry
            // database info whenever this branch runs.
            DominoDBInfo dbinfo = Dispatch.getDispatchThreadData().getDbInfo();
            DeviceType devType = cafSession.getTssDeviceType();

            // All five tests must hold for the companion path; a delegate never takes it and falls
            // to the delegate branch. Example: encryption enabled, not a delegate, device type
            // null: the null test fails and the last branch runs with a null type, giving the base
            // notice plus any other-viewer option.
            if (Configuration.NTS_ENCRYPTION_ENABLED.getBoolean() &&
                !dbinfo.isDelegate() && 
                null != devType &&
                Configuration.NTS_APPLE_ENCRYPT_ENABLED.getBoolean() &&
                (devType.isAppleActiveSyncDevice() || devType.isMaaS360AppleDevice()))
            {
                try
                {
                    // Built the same way as in the prevent-copy handler; a thrown
                    // InvalidParameterException leaves only the base notice in the plain-text
                    // body.
                    CompanionUrlBuilder companionUrl = new CompanionUrlBuilder(tssSession.getHttpLoginName(),
                            tssSession.getCollectionId(), cafSession.getDeviceId(), cafSession.getExternalServerURL());
                    // The base message key differs from the prevent-copy one, while the option
                    // logic in generateReplacementMessage is shared.
                    generateReplacementMessage(devType, syncObj.getInformationType(), "ESM_DEVICE_100", companionUrl,
                            syncObj.getLGUID(), cafSession. getLocale(), newHtmlMailBody, newPlainTextMailBody);
                }
                catch (InvalidParameterException e)
                {
                    // No companion URL; fall back to the standard replacement message.
                    newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_100", cafSession.getLocale()));
                }
            }
            else if (dbinfo.isDelegate())
            {
                // Delegates cannot decrypt the mail owner's encrypted mail
                newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DELEGATE_CANNOT_DECRYPT", cafSession.getLocale(),
                        StringUtil.normalizeCanonicalAddress(dbinfo.getMailOwnerCN())));
            }
            else
            {
                // Non-delegate fallback: no companion URL, so only the second-app and other-viewer
                // options can be offered.
                generateReplacementMessage(devType, syncObj.getInformationType(), "ESM_DEVICE_100", null,
                        syncObj.getLGUID(), cafSession. getLocale(), newHtmlMailBody, newPlainTextMailBody);
            }
        }
        else  // the device supports encrypted mail
        {
            // Both sizes are read before any field is changed; emailSize is the value written in
            // either sub-branch below.
            int truncatedSize = fields.getFieldValueAsInt(-271);
            int emailSize     = fields.getFieldValueAsInt(-274);
            // Any value other than the sentinel, including zero, means decryption ran and the body
            // fields are checked next.
            if (ENCRYPTED_BODY_SIZE_UNKNOWN != truncatedSize)
            {
                // A body is available, so keep it and record the decrypted body size
                if (fields.containsField(-243) ||
                    fields.containsField(-276) ||
                    fields.containsField(-236))
                {
                    // Removing this field first loses nothing, because emailSize already holds its
                    // value for the write below.
                    fields.removeField(-274);
                    // No notice is built in this branch, so the plain builder stays empty and the
                    // original body and attachments are kept.
                    fields.setFieldValue(-269, new RawValue(Integer.toString(emailSize)));
                }
                // Otherwise explain why the content could not be decrypted
                else if (fields.containsField(-274)) 
                {
                    // Used for the device-specific notice choice in both the status switch and the
                    // generic branch.
                    DeviceType deviceType = cafSession.getTssDeviceType();
                    // An absent or non-integer status goes to the generic notices in the else
                    // branch rather than the switch.
                    RawValue encryptStatus = fields.getFieldValue(-273);
                    if (null != encryptStatus && encryptStatus.isInteger()) 
                    {
                        // Statuses 8 and 32 share one set of notices, 33 has its own, and every
                        // other integer gets a notice that quotes the status.
                        switch (encryptStatus.toInt())
                        {
                        case 8:
                        case 32:
                            // The device tests run in a fixed order, so a type matching more than
                            // one test gets the notice of the first test that matches.
                            if (deviceType.isSyncMLDeviceNotWMAndNotSymbian())
                            {
                                newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_131", cafSession.getLocale()));
                            }
                            else if (deviceType.isSymbianDevice())
                            {
                                newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_111", cafSession.getLocale()));
                            }
                            else if (deviceType.isOutlookDevice())
                            {
                                newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_102.1", cafSession.getLocale()));
                            }
                            else
                            {
                                newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_102", cafSession.getLocale()));
                            }
                            break;

                        case 33:
                            // Same order of device tests as the case above, with no separate entry
                            // for the last family that case tested.
                            if(deviceType.isSyncMLDeviceNotWMAndNotSymbian())
                            {
                                newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_132", cafSession.getLocale()));
                            }
                            else if (deviceType.isSymbianDevice())
                            {
                                newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_112", cafSession.getLocale()));
                            }
                            else
                            {
                                newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_103", cafSession.getLocale()));
                            }
                            break;

                        default:
                            // Unknown status: report its code and, if present, its error description
                            RawValue encryptStatusErrorDesc = fields.getFieldValue(-286);
                            // Builds the status text substituted into the notice. Example: status
                            // 26 gives toHexString "1a", so "0X'1a'" without a description and
                            // "0X'1a', "bad key"," with description "bad key".
                            StringBuilder sbStatusDesc = new StringBuilder();
                            sbStatusDesc.append("0X'").append(Integer.toHexString(encryptStatus.toInt()));
                            if (null != encryptStatusErrorDesc)
                            {
                                sbStatusDesc.append("', \"").append(encryptStatusErrorDesc.toString()).append("\",");
                            }
                            else
                            {
                                sbStatusDesc.append('\'');
                            }
                            newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_104", cafSession.getLocale(),
                                    sbStatusDesc.toString()));
                            break;
                        }
                    }
                    else
                    {
                        // Same first-match order of device tests as in the switch, used when there
                        // is no usable status.
                        if(deviceType.isSyncMLDeviceNotWMAndNotSymbian())
                        {
                            newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_130",
                                    cafSession.getLocale()));
                        }
                        else if (deviceType.isSymbianDevice())
                        {
                            newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_110",
                                    cafSession.getLocale()));
                        }
                        else
                        {
                            newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_101",
                                    cafSession.getLocale()));
                        }
                    }
                    // Only in this notice case is the email size copied into the truncated-size
                    // field; the body-present case writes it to a different field.
                    fields.setFieldValue(-271, 
                            new RawValue(Integer.toString(emailSize)));
                }
            }
        }

        // If a replacement message was built, it replaces the mail content.
        if (0 < newPlainTextMailBody.length())
        {
            // The plain notice is the trigger: any branch that appended text replaces the content,
            // while an empty builder leaves all fields and attachments as they were.
            fields.setFieldValue(-243, new RawValue(newPlainTextMailBody.toString()));

            // The HTML body falls back to the plain text message
            if (1 > newHtmlMailBody.length())
            {
                // Unlike the prevent-copy handler, the content type here is always HTML, so a
                // plain-only notice is copied into the HTML body.
                newHtmlMailBody.append(newPlainTextMailBody);
            }

            // Right-to-left locales get the message wrapped in an RTL paragraph
            if (SyncLocale.isLocaleRightToLeft(cafSession.getLocale()))
            {
                // Runs after the fallback copy, so a copied plain notice is wrapped as well.
                newHtmlMailBody.insert(0, "<p dir=\"rtl\">");
                newHtmlMailBody.append("</p>");
            }

            // Both body fields are always written here, so the device gets the notice in whichever
            // form it reads.
            fields.setFieldValue(-276, new RawValue(newHtmlMailBody.toString()));
            fields.setFieldValue(-255, new RawValue("text/html; charset=UTF-8"));

            // Set before the attachment and field cleanup, which belong to the same replacement
            // and run unconditionally after it.
            originalContentRemains = false;
            
            syncObj.clearAttachments();
            fields.removeField(-270);
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.caf.transforms", "CafMailTransforms", "handleMailEncryptTransform",
                    373, 0,  "Original message retained=" + originalContentRemains);
        }

        return originalContentRemains;
    }

    /**
     * Replaces the content of a generate-device-config mail with a To Do configuration message
     * for Apple devices.
     *
     * Returns 'true' if the original content remains, 'false' if it was replaced.
     */
    public boolean handleMailGenerateDeviceConfigTransform(SyncObj syncObj)
    {
        // Entry trace is built only at FINEST, so the concatenation costs nothing otherwise.
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.caf.transforms", "CafMailTransforms", "handleMailGenerateDeviceConfigTransform",
                    385, 0,  "NameField=" + syncObj.getNameField(), "DeviceType=" + cafSession.getTssDeviceType());
        }
        boolean originalContentRemains = true;
        ActionDataObj fields = syncObj.getData();
        // A null device type or a family outside the test below skips every change and the method
        // returns true.
        DeviceType devType = cafSession.getTssDeviceType();

        if (null != devType)
        {
            // Only Apple devices are supported.
            if (devType.isAppleActiveSyncDevice() || devType.isMaaS360AppleDevice() || devType.isAppleSyncMLDevice())
            {
                // Both bodies are always filled in this branch, so unlike the other handlers there
                // is no plain-only content type.
                StringBuilder newHtmlMailBody = new StringBuilder();
                StringBuilder newPlainTextMailBody = new StringBuilder();

                // Right-to-left locales get the message wrapped in an RTL paragraph
                if (SyncLocale.isLocaleRightToLeft(cafSession.getLocale()))
                {
                    // The paragraph opens before any message text and closes after the optional
                    // install text, so both parts sit inside it.
                    newHtmlMailBody.insert(0, "<p dir=\"rtl\">");
                }

                // The URL is built once and passed to both message forms; the HTML template takes
                // URL then app name, while the plain template takes app name then URL.
                ToDoUrlBuilder toDoUrlBuilder = new ToDoUrlBuilder(tssSession.getHttpLoginName(), cafSession.getDeviceId(), cafSession.getExternalServerURL());
                String toDoUrlString = toDoUrlBuilder.getToDoUrl();

                newHtmlMailBody.append(MsgResource.getDeviceMessage("NTS_GENERATE_DEVICE_CONFIG_HTML", 
                        cafSession.getLocale(), toDoUrlString, 
                        MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_APP_NAME_TO_DO", cafSession.getLocale())));

                newPlainTextMailBody.append(MsgResource.getDeviceMessage("NTS_GENERATE_DEVICE_CONFIG", 
                        cafSession.getLocale(), 
                        MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_APP_NAME_TO_DO", cafSession.getLocale()), 
                        toDoUrlString));

                // When enabled, a space and an install sentence are added to both forms; only the
                // HTML form receives the store address.
                if (Configuration.NTS_GENERATE_DEVICE_CONFIG_INCLUDE_INSTALL_LINK.getBoolean())
                {
                    newHtmlMailBody.append(' ').append(MsgResource.getDeviceMessage("NTS_GENERATE_DEVICE_CONFIG_INSTALL_HTML", 
                            cafSession.getLocale(), 
                            MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_APP_NAME_TO_DO", cafSession.getLocale()),
                            "https://itunes.apple.com/app/ibm-notes-traveler-to-do/id582651945?mt=8"));
                    newPlainTextMailBody.append(' ').append(MsgResource.getDeviceMessage("NTS_GENERATE_DEVICE_CONFIG_INSTALL", 
                            cafSession.getLocale(), 
                            MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_APP_NAME_TO_DO", cafSession.getLocale())));
                }

                if (SyncLocale.isLocaleRightToLeft(cafSession.getLocale()))
                {
                    // Closes the paragraph opened before the message text; the same locale test
                    // decides both, so the tags stay balanced.
                    newHtmlMailBody.append("</p>");
                }

                // Update the plain text and HTML bodies with the new message
                fields.setFieldValue(-243, new RawValue(newPlainTextMailBody.toString()));
                fields.setFieldValue(-276, new RawValue(newHtmlMailBody.toString()));
                fields.setFieldValue(-255, new RawValue("text/html; charset=UTF-8"));
                originalContentRemains = false;
                syncObj.clearAttachments();
                // Removed with the attachments, as in the other handlers, because the original
                // content has been replaced.
                fields.removeField(-270);

                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLexiting("com.pelrara.sync.caf.transforms", "CafMailTransforms", "handleMailGenerateDeviceConfigTransform",
                            442, 0,  "Original message retained=" + originalContentRemains);
                }
                return originalContentRemains;
            }
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.caf.transforms", "CafMailTransforms", "handleMailGenerateDeviceConfigTransform",
                    393, 0,  "Original message retained=" + originalContentRemains);
        }
        return originalContentRemains;
    }
    
    /**
    Build the replacement message, optionally offering ways to view the original message.

    @param devType Type of device that the replacement message is for
    @param infoType type of item.
    @param baseMessageID Message Number of the base replacement message.
    @param companionUrl The URL for companion.  If invalid, or not available, set to null.
    @param lguid The LGUID for companion to reconstruct the original message.
    @param locale Locale of the messages
    @param newHtmlMailBody The final HTML replacement message.
    @param newPlainTextMailBody The final text replacement message.
    */
    public static void generateReplacementMessage(DeviceType devType, int infoType, String baseMessageID,
    CompanionUrlBuilder companionUrl, long lguid, Locale locale,
    StringBuilder newHtmlMailBody, StringBuilder newPlainTextMailBody)
    {
    	// Every option string starts empty and stays empty when its configuration or device test
    	// fails; all five HTML strings empty selects the bare base message below.
    	String htmlCompanionViewMsg = "";
        String plainCompanionViewMsg = "";
        String htmlCompanionInstallMsg = "";
        String plainCompanionInstallMsg = "";
        String htmlVerseViewMsg = "";
        String plainVerseViewMsg = "";
        String htmlVerseInstallMsg = "";
        String plainVerseInstallMsg = "";
        String htmlOtherViewMsg = "";
        String plainOtherViewMsg = "";

    	// Companion and second-app options apply only to email items; other item types can still
    	// get the other-viewer option.
    	if (ActionConstants.FIELD_TYPE_EMAIL_ID == infoType)
        {
            // The companion option needs its configuration switch, a matching device family and a
            // non-null URL builder; the view link comes from the builder and the item's LGUID.
            if ((Configuration.NTS_ENCRYPTED_MAIL_APP_COMPANION.getBoolean()) && (null != devType) && 
                (devType.isAppleActiveSyncDevice() || devType.isMaaS360AppleDevice()) && 
                (null != companionUrl))
            {
                htmlCompanionViewMsg = MsgResource.getDeviceMessage("ESM_DEVICE_113_COMPANION_HTML_LINK",
                        locale, companionUrl.getEncryptedMailUrl(lguid));
                plainCompanionViewMsg = MsgResource.getDeviceMessage("ESM_DEVICE_113_COMPANION_PLAIN_LINK"
                        , locale, companionUrl.getEncryptedMailUrl(lguid));

                // Three HTML install variants: the store keyword with no store name configured,
                // the store keyword with a named store, or otherwise a link to the configured
                // store or a no-link sentence depending on the install-link switch.
                if ((Configuration.KEYWORD_MYSTORE.equalsIgnoreCase(Configuration.NTS_COMPANION_INSTALL_LINK_APP_STORE.getString())))
                {
                    if (Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString().isEmpty())
                    {
                        htmlCompanionInstallMsg = MsgResource.getDeviceMessage("NTS_COMPANION_INSTALL_NOLINK_MYSTORE", locale);
                    }
                    else
                    {
                        htmlCompanionInstallMsg = MsgResource.getDeviceMessage("NTS_COMPANION_INSTALL_NOLINK", locale,
                                StringEscapeUtils.escapeHtml( Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString()));
                    }
                }
                else if (Configuration.NTS_COMPANION_INCLUDE_INSTALL_LINK.getBoolean())
                {
                    // The third template argument is always empty; the store setting and the
                    // escaped store name fill the positions around it.
                    htmlCompanionInstallMsg = MsgResource.getDeviceMessage("NTS_COMPANION_INSTALL_HTML_LINK", locale,
                            Configuration.NTS_COMPANION_INSTALL_LINK_APP_STORE.getString(),
                            "", StringEscapeUtils.escapeHtml( Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString()));
                }
                else
                {
                    htmlCompanionInstallMsg = MsgResource.getDeviceMessage("NTS_COMPANION_INSTALL_NOLINK", locale,
                            StringEscapeUtils.escapeHtml( Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString()));
                }

                // The plain install text never carries a link: the keyword-only message when the
                // keyword is set and no store name is configured, otherwise the no-link sentence
                // with the store name.
                if ((Configuration.KEYWORD_MYSTORE.equalsIgnoreCase(Configuration.NTS_COMPANION_INSTALL_LINK_APP_STORE.getString())) &&
                   (Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString().isEmpty()))
                {
                    plainCompanionInstallMsg = MsgResource.getDeviceMessage("NTS_COMPANION_INSTALL_NOLINK_MYSTORE", locale);
                }
                else
                {
                    plainCompanionInstallMsg = MsgResource.getDeviceMessage("NTS_COMPANION_INSTALL_NOLINK", locale,
                        StringEscapeUtils.escapeHtml( Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString()));
                }
            }
            // Same shape as the companion block, but with no URL builder requirement and its own
            // store setting and install-link switch.
            if ((Configuration.NTS_ENCRYPTED_MAIL_APP_VERSE.getBoolean()) && (null != devType) && (devType.isAppleActiveSyncDevice() || devType.isMaaS360AppleDevice()) )
            {
                htmlVerseViewMsg = MsgResource.getDeviceMessage("ESM_DEVICE_113_VERSE_HTML", locale);
                plainVerseViewMsg = MsgResource.getDeviceMessage("ESM_DEVICE_113_VERSE_PLAIN", locale);
                if (Configuration.KEYWORD_MYSTORE.equalsIgnoreCase(Configuration.NTS_CLIENT_INSTALL_LINK_APPLE_IBM_APP_STORE.getString()))
                {
                    if (Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString().isEmpty())
                    {
                        htmlVerseInstallMsg = MsgResource.getDeviceMessage("NTS_VERSE_INSTALL_NOLINK_MYSTORE", locale);
                    }
                    else
                    {
                        htmlVerseInstallMsg = MsgResource.getDeviceMessage("NTS_VERSE_INSTALL_NOLINK", locale,
                                StringEscapeUtils.escapeHtml( Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString()));
                    }
                }
                else
                {
                    if (Configuration.NTS_VERSE_INCLUDE_INSTALL_LINK.getBoolean())
                    {
                        htmlVerseInstallMsg = MsgResource.getDeviceMessage("NTS_VERSE_INSTALL_HTML_LINK", locale,
                                Configuration.NTS_CLIENT_INSTALL_LINK_APPLE_IBM_APP_STORE.getString(),
                                "", StringEscapeUtils.escapeHtml( Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString()));
                    }
                    else
                    {
                        htmlVerseInstallMsg = MsgResource.getDeviceMessage("NTS_VERSE_INSTALL_NOLINK", locale,
                                StringEscapeUtils.escapeHtml( Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString()));
                    }
                }

                if ((Configuration.KEYWORD_MYSTORE.equalsIgnoreCase(Configuration.NTS_CLIENT_INSTALL_LINK_APPLE_IBM_APP_STORE.getString())) &&
                        (Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString().isEmpty()))
                {
                    plainVerseInstallMsg = MsgResource.getDeviceMessage("NTS_VERSE_INSTALL_NOLINK_MYSTORE", locale);
                }
                else
                {
                    plainVerseInstallMsg = MsgResource.getDeviceMessage("NTS_VERSE_INSTALL_NOLINK", locale,
                        StringEscapeUtils.escapeHtml( Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME.getString()));
                }
            }
        }

        // Depends only on configuration, not on item type; one device family gets a single message
        // key used for both forms.
        if (Configuration.NTS_ENCRYPTED_MAIL_APP_OTHER.getBoolean())
        {
            if ((null != devType) && (devType.isOutlookSyncMLDevice()))
            {
                // Outlook uses its own message for both forms
                htmlOtherViewMsg = MsgResource.getDeviceMessage("ESM_DEVICE_113_OTHER_HTMO", locale);
                plainOtherViewMsg = MsgResource.getDeviceMessage("ESM_DEVICE_113_OTHER_HTMO", locale);
            }
            else
            {
                htmlOtherViewMsg = MsgResource.getDeviceMessage("ESM_DEVICE_113_OTHER_HTML", locale);
                plainOtherViewMsg = MsgResource.getDeviceMessage("ESM_DEVICE_113_OTHER_PLAIN", locale);
            }
        }

        // Runs of spaces left by empty substitutions are collapsed to one.
        if (null != newHtmlMailBody)
        {
            // Layout choice uses only the HTML option strings; the plain block below tests the
            // same variables, so both bodies always take the same layout.
            if(htmlCompanionViewMsg.isEmpty() && htmlCompanionInstallMsg.isEmpty() && htmlVerseViewMsg.isEmpty() &&
                htmlVerseInstallMsg.isEmpty() && htmlOtherViewMsg.isEmpty())
            {
                newHtmlMailBody.append(MsgResource.getDeviceMessage(baseMessageID, locale));
            }
            else if (null != devType && (devType.isOutlookSyncMLDevice()))
            {
                // The template is filled by position; this layout passes empty strings for the
                // header, list and item tags and keeps only the option texts. trim and
                // replaceAll(" +", " ") then close the gaps, e.g. "Base   view" becomes "Base
                // view".
                newHtmlMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_REPLACEMENT", locale,
                        MsgResource.getDeviceMessage(baseMessageID, locale), "", "", "", htmlCompanionViewMsg,
                        htmlCompanionInstallMsg, "", "", htmlVerseViewMsg, htmlVerseInstallMsg, "", "",
                        htmlOtherViewMsg, "", "").trim().replaceAll(" +", " "));
            }
            else
            {
                // Positions: base message, options header, list open, then for each option group
                // an item open tag, its view and install texts and an item close tag, the tags
                // emitted only when the group has text, then the list close. Example: only the
                // other-viewer option set gives "<ul>", two empty groups, "<li>" other "</li>",
                // "</ul>".
                newHtmlMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_REPLACEMENT", locale,
                        MsgResource.getDeviceMessage(baseMessageID, locale),
                        MsgResource.getDeviceMessage("ESM_DEVICE_REPLACEMENT_OPTIONS_HTML", locale), "<ul>",
                        (htmlCompanionViewMsg.isEmpty() && htmlCompanionInstallMsg.isEmpty()) ? "" : "<li>",
                        htmlCompanionViewMsg, htmlCompanionInstallMsg,
                        (htmlCompanionViewMsg.isEmpty() && htmlCompanionInstallMsg.isEmpty()) ? "" : "</li>",
                        (htmlVerseViewMsg.isEmpty() && htmlVerseInstallMsg.isEmpty()) ? "" : "<li>", htmlVerseViewMsg,
                        htmlVerseInstallMsg, (htmlVerseViewMsg.isEmpty() && htmlVerseInstallMsg.isEmpty()) ? "" : "</li>",
                        (!htmlOtherViewMsg.isEmpty()) ? "<li>" : "", htmlOtherViewMsg,
                        (!htmlOtherViewMsg.isEmpty()) ? "</li>" : "", "</ul>").trim().replaceAll(" +", " "));
            }
        }

        // Skipped when the caller passes null, so either body can be built on its own.
        if (null != newPlainTextMailBody)
        {
            if(htmlCompanionViewMsg.isEmpty() && htmlCompanionInstallMsg.isEmpty() && htmlVerseViewMsg.isEmpty() &&
                htmlVerseInstallMsg.isEmpty() && htmlOtherViewMsg.isEmpty())
            {
                newPlainTextMailBody.append(MsgResource.getDeviceMessage(baseMessageID, locale));
            }
            else if (null != devType && (devType.isOutlookSyncMLDevice()))
            {
                newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_REPLACEMENT", locale,
                        MsgResource.getDeviceMessage(baseMessageID, locale), "", "", "", plainCompanionViewMsg,
                        plainCompanionInstallMsg, "", "", plainVerseViewMsg, plainVerseInstallMsg, "", "",
                        plainOtherViewMsg, "", "").trim().replaceAll(" +", " "));
            }
            else
            {
                // The plain layout keeps the options header but passes empty strings in every tag
                // position.
                newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DEVICE_REPLACEMENT", locale,
                        MsgResource.getDeviceMessage(baseMessageID, locale),
                        MsgResource.getDeviceMessage("ESM_DEVICE_REPLACEMENT_OPTIONS_PLAIN", locale), "", "",
                        plainCompanionViewMsg, plainCompanionInstallMsg, "", "", plainVerseViewMsg,
                        plainVerseInstallMsg, "", "", plainOtherViewMsg, "", "").trim().replaceAll(" +", " "));
            }
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.caf.transforms", "CafMailTransforms", "generateReplacementMessage",
                    686, 0,  "newHtmlMailBody=" + newHtmlMailBody + ", newPlainTextMailBody=" + newPlainTextMailBody);
        }
    }

    /*
     * If the body contains a pre element, inject the pre-wrap style into the head
     */
    public static void makePreTagFixup(DominoHtmlBody htmlBody) {

    	// white-space: pre-wrap keeps preformatted spacing but lets long lines wrap, so the style
    	// goes into the head only of bodies that contain a pre element.
    	if(htmlBody.contains(PRE_TAG_START))
    	{
    		htmlBody.addTagsToHeadElement(PRE_WORDWRAP_STYLE);
    	}
    }

    /**
     * Trims trailing spaces in pre elements of the body.
     */
    public static void makePreBodyFixup(DominoHtmlBody htmlBody)
    {
        if (htmlBody.contains(PRE_TAG_START))
        {
            // Trimming is applied only to bodies with a pre element; other bodies are left
            // unchanged.
            htmlBody.trimTrailingSpacesRFC822();
        }
    }

    /*
     * Fixup for base referencing domino links
     */
    public static void makeBaseRefFixup(DominoHtmlBody htmlBody){

		// The fixup does nothing unless link support is configured, and then touches only bodies
		// containing the link class marker.
		if( Configuration.NTS_DOMINO_LINK_SUPPORT.getBoolean())
		{
			//Check if the body contains domino links
			if(htmlBody.contains("class=\"domino-link-")){
			
				String ipAddress = null;
	        	// Supplies the server name for the address lookup and the SSL flag for the
	        	// protocol choice below.
	        	DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
	        	
	    		// A configured base reference wins; only when the setting is at its default value
	    		// is the server address looked up.
	    		if ( Configuration.NTS_DOMINO_LINK_BASE_REF.isDefaultValue())
	    				ipAddress=Dispatch.getNativeAccess().getServerIPAddress(dbInfo.getServer(), true);
	    		else
	    			ipAddress = Configuration.NTS_DOMINO_LINK_BASE_REF.getString();

	    		// Without an address no base can be formed, so the body is returned unchanged.
	    		if (ipAddress == null || ipAddress.isEmpty()) return;

	    		boolean ipAddressContainsProtocol = ipAddress.toLowerCase(Locale.ENGLISH).startsWith("http");
	    		boolean ipAddressContainsPort =ipAddress.matches(".*:[1-9].*");

	    		if (!ipAddressContainsPort && !Configuration.NTS_DOMINO_LINK_PORT.getString().isEmpty())
	    			ipAddress +=":"+Configuration.NTS_DOMINO_LINK_PORT.getString();

	    		String baseHrefUrl;
	    		if (ipAddressContainsProtocol) 
	    			baseHrefUrl= ipAddress;
	    		else{
	    			String protocol;
	    			if (!Configuration.NTS_DOMINO_LINK_PROTOCOL.isDefaultValue())
	    				protocol = Configuration.NTS_DOMINO_LINK_PROTOCOL.getString();
	    			else if (dbInfo.useSSLConnection())
	    				protocol = "https";
	    			else protocol = "http";
	    			baseHrefUrl = protocol+"://"+ ipAddress;
	    		}

	    		// Absolute mode rewrites the links in the body with the base URL; otherwise one
	    		// base element in the head makes relative links resolve against it.
	    		if ( Configuration.NTS_DOMINO_LINK_USE_ABSOLUTE_URL.getBoolean())
				{
	    			htmlBody.addAbsoluteDocumentLinks(baseHrefUrl);
				}
				else
				//Use base_href
				{
					String baseHref = "<base href=\"" + baseHrefUrl + "\">";
					htmlBody.addTagsToHeadElement(baseHref);
				}
			}
		}
	}
 }
