package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.transforms.CafMailTransforms;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoHtmlBody;

/**
 * Provides capabilities for processing SyncObj objects coming from the backend.
 *
 * <P>For Delete actions:
 * For an Outlook EAS device a Delete action for an event coming from the backend
 * is ignored.
 * <P>Any other Delete occurring from a GetDataItems means the document
 * is about to be deleted, so remove the LGUID->GUID mapping now.
 */
public final class GetDataItemsObjectsFilter extends AbstractGetFilter {
    public GetDataItemsObjectsFilter(IEnumObject src, GetFilterInfo getFilterInfo) {
        super(src, getFilterInfo);
    }

    @Override
    public int Next(Object[] chunk) throws CAFException {
        // Items are inspected and possibly changed in place; the count from the source is always
        // returned unchanged, so nothing is dropped here.
        int count = _source.Next(chunk);
        for (int i = 0; i < count; i++) {
            if (chunk[i] instanceof SyncObj) {
                SyncObj pItem = (SyncObj) chunk[i];
                if (pItem != null && pItem.getGUID() != null) {
                    // Action type 4 is handled as a delete, per the class comment.
                    if (pItem.getActionType() == IActionTypes.ACTIONTYPE_DELETE) {
                        // For an Outlook EAS device, a delete of information type -3 is only
                        // logged and the mapping is kept.
                        if (pItem.getInformationType() == ActionConstants.FIELD_TYPE_EVENT_ID &&
                        		   session.getTSSSession().getDeviceType().isOutlookEASDevice()) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.caf.filters",
                                      "GetDataItemsObjectsFilter",
                                      "Next", 82, 0,
                                      "ignroing delete from GetDataItems for Outlook Event (as it may be that a notify hasn't been sent yet)");
                            }
                        } else {
                            // Any other delete removes the LGUID mapping now, before the document
                            // is gone.
                            try {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.caf.filters",
                                          "GetDataItemsObjectsFilter",
                                          "Next", 89, 0,
                                          "Delete in GetDataItems, therefore remove from the GUIDMAP");
                                }
                                // Failures are logged only; the item is still passed on, so a
                                // failed removal leaves the mapping in place.
                                _ps.removeMapping(getAccountId(), pItem.getLGUID());
                            } catch (DBConnectionsAllUsedException e) {
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.caf.filters",
                                          "GetDataItemsObjectsFilter",
                                          "Next", 94, 0, e);
                                }
                            } catch (PersistenceException e) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.caf.filters",
                                          "GetDataItemsObjectsFilter",
                                          "Next", 98, 0, e);
                                }
                            }
                        }
                    } else if ((pItem.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID) && (pItem.getActionType() == IActionTypes.ACTIONTYPE_CREATE
                               || pItem.getActionType() == IActionTypes.ACTIONTYPE_UPDATE)) {
                        // this is expected mail add or change action - do any necessary
                        // post-processing fixups on the data

                        // the email processing will handle modification of the
                        // ActionData object as needed
                        CafMailTransforms cmt = new CafMailTransforms(session);
                        // Only information type -26 with action 1 or 2 reaches here, per the
                        // comment above.
                        ActionDataObj fields = pItem.getData();

                        // check for data fixups applicable for any email messages
                        RawValue htmlText = fields.getFieldValue(-276);
                        // An empty HTML body is skipped, so no DominoHtmlBody is built for it.
                        if (htmlText != null && !htmlText.toString().isEmpty()) {
                            // process HTML Body field and apply any processing that may be per-tssDevice type specific
                            DominoHtmlBody htmlBody = new DominoHtmlBody(htmlText.toString());
                            // With no session, a DeviceType of 0 is used, so only the
                            // device-independent fixups can apply.
                            performHtmlBodyFixups(htmlBody, session != null ? session.getTssDeviceType() : new DeviceType(0));

                            // The field is rewritten only when a fixup changed the body, leaving
                            // the stored value alone otherwise.
                            if (htmlBody.isChanged()) {
                                fields.setFieldValue(-276, new RawValue(htmlBody.getHtmlBody()));
                            }
                        }

                        // Stays true unless field -288 is "1"; then the prevent-copy transform
                        // decides whether encryption may follow.
                        boolean allowEncryptionTransform = true;
                        // prevent copy support
                        RawValue rv = fields.getFieldValue(-288);
                        if (rv != null && "1".equals(rv.toString())) {
                            allowEncryptionTransform = cmt.handlePreventCopyTransform(pItem);
                        }
                        // SMIME support
                        if (allowEncryptionTransform && fields.containsField(-274)  &&
                               (
                               ( !fields.containsField(-315) && !fields.containsField(-316))
                               ||  (Configuration.SendMailEncryption.prefersmime == Configuration.NTS_SENDMAIL_ENCRYPTION.getSendMailEncryption())
                               )) {
                            // Runs when -274 is present and either neither -315 nor -316 is
                            // present, or the configured send-mail encryption is prefersmime.
                            cmt.handleMailEncryptTransform(pItem);
                        }
                        // generate iOS configuration profiles
                        RawValue rviOSToDo = fields.getFieldValue(-294);
                        // Exact, case-sensitive match on "travelertodo".
                        if (rviOSToDo != null && "travelertodo".equals(rviOSToDo.toString())) {
                            cmt.handleMailGenerateDeviceConfigTransform(pItem);
                        }
                    }
                }
            }
        } // for each Next item

        // Same count the source returned.
        return count;
    }  // Next

    // perform needed HTML body fixups based on device type
    private void performHtmlBodyFixups(DominoHtmlBody htmlBody, DeviceType device) {
        // perform common fixups not specific to a particular device

        // fix up the BASE href
        CafMailTransforms.makeBaseRefFixup(htmlBody);

        // The base href fixup above runs for every device; the next two run only for ActiveSync
        // devices.
        if (device.isActiveSyncDevice()) {
            // perform fixups specific to active sync devices

            // precede the "Body" tag with an extra tag
            CafMailTransforms.makePreBodyFixup(htmlBody);

            // add a dummy tag before the real "HTML" tag
            CafMailTransforms.makePreTagFixup(htmlBody);
        }
    }  // performHtmlBodyFixups()
}  // class GetDataItemsObjectsFilter
