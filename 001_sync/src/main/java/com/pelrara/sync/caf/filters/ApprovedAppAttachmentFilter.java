package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CompanionUrlBuilder;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoHtmlBody;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Utility class that can strip out file attachments. Attachments whose
 * filename suffix is in the configured exclude list (or embedded files, if
 * configured) are not stripped. This filter assumes ApprovedApp policy has
 * been detected to be applicable at the point the strip method is called
 */
public class ApprovedAppAttachmentFilter {

    Locale deviceLocale;

    CompanionUrlBuilder companionUrlBuilder;

    final boolean downlevelCompanion;
    /**
     * Lowercased once at class load, so configuration changes take effect only after restart;
     * entries are compared against suffixes that include the leading dot.
     */
    static final List<String> excludedExtensionList;
    static {
        excludedExtensionList = StringUtil.convertStringsToStringList(
                Configuration.NTS_APPROVED_APPS_EXCLUDE_FILE_SUFFIX_LIST.getString().toLowerCase(Locale.ENGLISH), ',');
    }

    private static final float MEGABYTE = 1048576.0f;
    private static final float KILOBYTE = 1024.0f;

    /**
     * @param companionUrl
     *            - a builder of all the links supported by the companion. If
     *            null, this method assumes the caller is using a 'downlevel'
     *            companion and will enable the logic to support that.
     * @param _locale
     *            - the user's locale for which any translated messages will be
     *            provided.
     */
    public ApprovedAppAttachmentFilter(CompanionUrlBuilder companionUrl, Locale _locale) {
        this.companionUrlBuilder = companionUrl;
        this.downlevelCompanion = (this.companionUrlBuilder == null);
        this.deviceLocale = _locale;
    }

    /**
     * Removes every attachment not exempted from the caller's list, which must be modifiable, and
     * returns true if any was removed; only then, and only with a non-null body, is a notice
     * appended to the HTML.
     */
    public boolean stripAttachments(long lguid, DominoHtmlBody htmlBody, List<AttachmentObj> attachments) {

        boolean anyStripped = false;
        boolean excludeEmbedded = Configuration.NTS_APPROVED_APPS_EXCLUDE_EMBEDDED_FILES.getBoolean();

        ArrayList<AttachmentObj> removedAttachments = null;
        for (AttachmentObj attachment : attachments) {
            // Embedded files are kept only when the embedded exclusion is enabled; otherwise the
            // suffix list alone decides.
            if ((excludeEmbedded && attachment.getIsEmbedded())
                    || filenameHasExtensionInList(attachment.getName(), excludedExtensionList)) {

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "ApprovedAppAttachmentFilter", "stripAttachments", 79, 0,
                            "ApprovedApp policy override detected, so not stripping attachment " + attachment.getName());
                }
            }
            else{
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "ApprovedAppAttachmentFilter", "stripAttachments", 83, 0,
                            "ApprovedApp policy detected, so stripping attachment " + attachment.getName());
                }
                if (null == removedAttachments) {
                    removedAttachments = new ArrayList<AttachmentObj>();
                }
                removedAttachments.add(attachment);
            }
        }
        
        if (null != removedAttachments) {    
            anyStripped = true;
            // Removal happens after the loop so the list is not modified while it is being
            // iterated.
            attachments.removeAll(removedAttachments);
            
            if (null != htmlBody) {
                // add a local style to hide domino attachment refs
                htmlBody.addTagsToHeadElement("<style>.domino-attachment-ref {display:none;}</style>");

                String textDirection;
                if (SyncLocale.isLocaleRightToLeft(deviceLocale)) {
                    textDirection = "rtl";
                }
                else {
                    textDirection = "ltr";
                }
                String companionMessage;
                // A null URL builder means links to the attachments cannot be offered, so an
                // upgrade message is shown instead.
                if (downlevelCompanion) {
                    // this is a downlevel companion
                    if (Configuration.KEYWORD_MYSTORE
                            .equalsIgnoreCase(Configuration.NTS_COMPANION_INSTALL_LINK_APP_STORE.getString())) {
                        // Upgrade message without a link
                        companionMessage = MsgResource.getDeviceMessage("NTS_COMPANION_UPGRADE_HTML_WITHOUT_LINK",
                                deviceLocale);
                    }
                    else {
                        // Upgrade message with the configured app store
                        companionMessage = MsgResource.getDeviceMessage("NTS_COMPANION_UPGRADE_HTML_WITH_LINK",
                                deviceLocale, Configuration.NTS_COMPANION_INSTALL_LINK_APP_STORE.getString(),
                                "");
                    }
                }
                else {
                    // companion supports links to view the attachments
                    companionMessage = MsgResource.getDeviceMessage("NTS_COMPANION_VIEW_ATTACHMENTS", deviceLocale,
                            companionUrlBuilder.getNormalMailUrl(lguid));
                }

                // Build the list of attachments that have been removed,
                // alternating the row style.
                StringBuilder attachList = new StringBuilder();
                // Rows alternate style starting with the normal row: first, third and later odd
                // rows use ROW, the rest ALTROW.
                boolean useAlternateRow = false;
                for (AttachmentObj attachment : removedAttachments) {
                    String msg = this.getAttachmentListRow(StringEscapeUtils.escapeHtml(attachment.getName()),
                            attachment.getSize());

                    if (useAlternateRow) {
                        attachList.append(MsgResource.getMessage("NTS_COMPANION_ATTCH_REMOVED_ALTROW", msg));
                    }
                    else {
                        attachList.append(MsgResource.getMessage("NTS_COMPANION_ATTCH_REMOVED_ROW", msg));
                    }
                    useAlternateRow = !useAlternateRow;
                }

                String installCompanionMsg = "";
                // Append a message about installing the companion app, only
                // when the install link is enabled and the companion is not
                // downlevel.

                if (Configuration.NTS_COMPANION_INCLUDE_INSTALL_LINK.getBoolean() && !downlevelCompanion) {
                    if (Configuration.KEYWORD_MYSTORE.equalsIgnoreCase(Configuration.NTS_COMPANION_INSTALL_LINK_APP_STORE
                            .getString())) {
                        // Remove the link, only render the message as text.

                        installCompanionMsg = MsgResource.getDeviceMessage("NTS_COMPANION_INSTALL_NOLINK", deviceLocale,
                                "");

                    }
                    else {
                        // Display the message translated, with the configured
                        // app store name as a link.
                        installCompanionMsg = MsgResource.getDeviceMessage(
                                "NTS_COMPANION_INSTALL_HTML_LINK", deviceLocale,
                                Configuration.NTS_COMPANION_INSTALL_LINK_APP_STORE.getString(),
                                "style=\"color: white; text-decoration: underline;\"",
                                StringEscapeUtils
                                        .escapeHtml(Configuration.NTS_CLIENT_INSTALL_COMPANY_APP_STORE_NAME
                                                .getString()))
                                .trim().replaceAll(" +", " ");
                    }
                }

                htmlBody.append(MsgResource.getMessage("NTS_COMPANION_ATTCH_REMOVED", textDirection, companionMessage,
                        attachList.toString(), installCompanionMsg));
            }
        }

        return anyStripped;
    }

    private String getAttachmentListRow(String name, int size) {

        // determine the optimal value for dividing the file size depending
        // on if you want MBs if the value is > 100000 or KBs otherwise.
        float divisor;
        // Sizes above 100000 bytes are shown in megabytes, others in kilobytes: 150000 gives
        // "0.14" MB, 2048 gives "2.00" KB.
        if (size > 100000) {
            divisor = MEGABYTE;
        }
        else {
            divisor = KILOBYTE;
        }

        // The format uses the default JVM locale, not deviceLocale, so the decimal separator may
        // not match the device.
        String formattedSize = String.format("%.2f", size / divisor);

        // if 'divisor' is MEGABYTE, we are displaying the number of MBs that the
        // attachment is. Otherwise, we are displaying the number of KBs.
        // Use different messages for each.
        if (divisor == MEGABYTE) {
            return MsgResource.getDeviceMessage("NTS_COMPANION_MEGABYTES_ROW", deviceLocale, name, formattedSize);
        }
        else {
            return MsgResource.getDeviceMessage("NTS_COMPANION_KILOBYTES_ROW", deviceLocale, name, formattedSize);
        }

    }

    /*
     * Returns true if the fileName has a file suffix (the part starting at
     * the last dot '.') that exists in the provided extensionList parameter using
     * a case-insensitive comparison.
     */
    private boolean filenameHasExtensionInList(String fileName, List<String> extensionList) {

        boolean extensionInList = false;
        // The suffix includes the dot, so "a.PDF" yields ".pdf"; names without a dot never match.
        // A null name throws NullPointerException.
        int dot = fileName.lastIndexOf('.');
        if (dot > -1) {
            String extension = fileName.substring(dot);
            extensionInList = extensionList.contains(extension.toLowerCase(Locale.ENGLISH));
        }
        return extensionInList;
    }
}
