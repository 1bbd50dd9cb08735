/*
 * Carries a status or error message as an action, stored as three parallel entries: a numeric code
 * in the first element list, a message type in the second and the text in the third. Constructors
 * either build a new message or wrap a received ActionObject. The getters read only index 0.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.Assertion;

public class ActionMessage extends ActionView {

	private static final long serialVersionUID = -8060405419129557436L;

	public final static int CODE_BAD_USER_ID = 0;
	public final static int CODE_DATABASE_ERROR = 1;
	public final static int CODE_DEVICE_ALREADY_EXIST = 2;
	public final static int CODE_DEVICE_NOT_FOUND = 3;
	public final static int CODE_NO_PRIVILEGE = 4;
	public final static int CODE_SUCCESS = 5;
	public final static int CODE_NEW_VERSION = 6;
	public final static int CODE_NEW_VERSION_WARN = 7;
	public final static int CODE_NEW_VERSION_STOP = 8;
	public final static int CODE_NEW_VERSION_BROWSER = 9;
	public final static int CODE_RESET_USER_FAILED = 10;
	public final static int CODE_DELETE_ALL_RECORDS_FAILED = 11;

	public final static int MSG_INFORMATION = 0;
	public final static int MSG_ERROR = 1;

	/**
	 * Null text is stored as an empty string, so a message built here reads back as "" rather than
	 * null.
	 */
	private final void addMessage(int code, int msgtype, String msg) {
		addFirstElement(new RawValue(code));
		addSecondElement(new RawValue(msgtype));
		addThirdElement(new RawValue((msg == null) ? "" : msg));
	}

	public ActionMessage()
	{
		super(ActionConstants.ACTION_MESSAGE);
	}

	/**
	 * Wraps a received object; the assertion rejects any other action type.
	 */
	public ActionMessage(ActionObject actionObject)
	{
		super(actionObject);
		Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_MESSAGE);
	}

	/**
	 * Plain text defaults to CODE_SUCCESS and MSG_INFORMATION, so new ActionMessage("done") is not
	 * an error.
	 */
	public ActionMessage(String msg) {
		this(CODE_SUCCESS,MSG_INFORMATION,msg);
	}

	public ActionMessage(int code, int msgtype, String msg) {
		super(ActionConstants.ACTION_MESSAGE);
		addMessage(code, msgtype, msg);
	}

	public final int getMessageCount() { return getFirstCount(); }

	public final String getMessage()
	{
		// The count comes from the code column, which assumes text was added alongside it, as
		// addMessage does.
		Assertion.t(0 < getMessageCount(), "No messages present");
		if (thirdElementAt(0) != null) {
			return thirdElementAt(0).toString();
		}
		return null;
	}
	public final int getMessageType()
	{
		Assertion.t(0 < getMessageCount(), "No messages present");
		return secondElementAt(0).toInt();
	}

	/**
	 * Only the message type is checked, so CODE_DATABASE_ERROR sent as MSG_INFORMATION is not an
	 * error.
	 */
	public final boolean isError()
	{
		return (getMessageType() == MSG_ERROR);
	}
}
