/*
 * Creates a memo in mail.box for a user, with the sender and every recipient item set to that same
 * user ID, and saves it there. The memo carries the app name in a Traveler_AppConfig item, plus a
 * localized subject and body and a posted date. The result is 0 once the memo is saved, or -1 if
 * mail.box cannot be opened, the document cannot be created, or a Notes call throws.
 */
package com.pelrara.sync.security;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public final class GenerateDeviceConfig
{
	private GenerateDeviceConfig()
	{
	}
        
        @SuppressWarnings("boxing")
	public static int sendDeviceConfigMail(DominoDBInfo dbInfo, String userID, String appName, Locale locale)
	{
		int rc = 0;

		try
		{
			// Create a document in mail.box to send...
			lotus.domino.Database mailBox = ContentStore.getMailDotBox(dbInfo);
			if (null == mailBox)
			{
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.security"
						, "GenerateDeviceConfig"
						, "sendDeviceConfigMail", 49, 0
						, "Unable to open mail.box using " + dbInfo);

				return -1;
			}

			// The thread's dispatch data supplies the Notes session that creates the posted date
			// below.
			DispatchThreadData dtData = Dispatch.getDispatchThreadData();
			lotus.domino.Document docMail = mailBox.createDocument();
			if (null == docMail)
			{
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.security"
						, "GenerateDeviceConfig"
						, "sendDeviceConfigMail", 58, 0
						, "Unable to create document in " + mailBox.getFileName() + " on server " + mailBox.getServer());

				return -1;
			}

			docMail.replaceItemValue("Form", "Memo");
			docMail.replaceItemValue("MIMEMailCharset", "text/html");
			docMail.replaceItemValue("Importance", "2");  // Set the Normal priority.
			docMail.replaceItemValue("From", userID);
			docMail.replaceItemValue("Principal", userID);
			// From, Principal, SendTo and Recipients all hold userID, so the memo goes back to the
			// requesting user.
			docMail.replaceItemValue("SendTo", userID);
			docMail.replaceItemValue("Recipients", userID);
                        docMail.replaceItemValue("Traveler_AppConfig", appName);

			// The subject and body both fill their placeholder with the same localized app-name
			// message; the appName argument appears only in the Traveler_AppConfig item.
			docMail.replaceItemValue("Subject", MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_SUBJECT", locale, MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_APP_NAME_TO_DO", locale)));
			docMail.replaceItemValue("Body", MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_BODY", locale, MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_APP_NAME_TO_DO", locale)));

			// PostedDate is written as a one-element list of Domino DateTime, and that DateTime is
			// recycled once written.
			List<lotus.domino.DateTime> postDate = new Vector<lotus.domino.DateTime>();
			lotus.domino.DateTime dateTime = dtData.getNotesSessionEither().createDateTime(new Date());
			postDate.add(dateTime);
			docMail.replaceItemValue("PostedDate", postDate);
			ContentStore.recycleDominoObject(dateTime);

			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.security"
					, "GenerateDeviceConfig"
					, "sendDeviceConfigMail"
					, 92, 0, DominoConfig.dumpDocumentToString(docMail));

			// Saving the memo in mail.box hands it over for delivery
			docMail.save();

			ContentStore.recycleDominoObject(docMail);
		}
		catch (lotus.domino.NotesException ne)
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.security"
					, "GenerateDeviceConfig"
					, "sendDeviceConfigMail"
					, 102, 0, "Unable to send mail.", ne);
			// Any NotesException yields -1, the same code as the early returns.
			rc = -1;
		}

		return rc;
	}
}
