/*
 * Carries one or more error entries for a sync action, each spread across four parallel columns of
 * the inherited ActionView: an int type code, a record id, a message and a TSSDate. The
 * constructors tag the action as ACTION_EXCEPTION, and all but the no-argument and attached forms
 * record one entry through init. addException appends further entries. The index-based getters
 * read the same position in each column, so entry i is rebuilt from the i-th value of all four.
 * getExceptionString turns a type code into fixed text, and constructErrorMessage joins that text
 * with a caller's message.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.XLog;

public class ActionException extends ActionView {
   private static final long serialVersionUID = -6722973144905879224L;
	/**
	 * Codes fall in groups with gaps: 1–12, 20–25, 100–105 and 201–209. Only codes with a case in
	 * getExceptionString get their own text, so values such as 11, 25, 102 or 201 read back as the
	 * unknown text.
	 */
	public static final int EXC_EXCEED_TOTAL_QUOTA = 1;
  public static final int EXC_EXCEED_CONTACT_QUOTA = 2;
  public static final int EXC_RECORDID_STRING_TO_LONG = 3;
  public static final int EXC_NON_ADMIN_USER = 4;
  public static final int EXC_DUPLICATE_LOGIN_NAME = 5;
  public static final int EXC_EXCEED_MAX_RECORD_LENGTH = 6;
  public static final int EXC_NO_LOGIN_NAME_FOR_ACCOUNT = 7;
  public static final int EXC_GENERIC_ERROR = 8;
  public static final int EXC_DATA_DELETED_ERROR = 9;
  public static final int EXC_SESSIONID_INVALID = 10;
  public static final int EXC_DUPLICATE_ALT_LOGIN_NAME = 11;
  public static final int EXC_NOT_SUPPORTED_YET = 12;
  public static final int EXC_CONTACT_LACKS_MIN_DATA = 20;
  public static final int EXC_CONTACT_DUPLICATE = 21;
  public static final int EXC_CONTACT_NO_ADD = 22;
  public static final int EXC_CONTACT_NICKNAME_INVALID = 23;
  public static final int EXC_CONTACT_BAD_RECORD = 24;
  public static final int EXC_MOVE_DESTINATION_NOT_FOUND = 25;
  public static final int EXC_EXCEED_EVENT_QUOTA = 100;
  public static final int EXC_EXCEED_TASK_QUOTA = 101;
  public static final int EXC_RECORD_LACKS_MIN_DATA = 102;
  public static final int EXC_RECORD_DUPLICATE = 103;
  public static final int EXC_RECORD_NO_ADD = 104;
  public static final int EXC_BAD_RECORD = 105;
  
  public static final int EXC_SERVER_NOT_RESPONDING_ERROR = 201;     
	public static final int EXC_MEMORY_ALLOC_ERROR = 202;                       
	public static final int EXC_FOLDER_OPEN_ERROR = 203; 
	public static final int EXC_MAIL_BOX_OPEN_ERROR = 204;       
	public static final int EXC_SA_SHUTDOWN_ERROR = 205;
  public static final int EXC_RETREIVING_UPDATES = 206;
  public static final int EXC_REQUEUE = 207;
  public static final int EXC_CANCELED = 208;
	public static final int EXC_INTERNAL_ERROR = 209;
	
  /**
   * Default text from getExceptionString; constructErrorMessage compares against it to treat a
   * code without its own text as having none.
   */
  private static final String UNKNOWN_EXCEPTION = "unknown action exception"; 

  /* 
   * Constructors
   */

  public ActionException() {
    // Adds no entry, so getExceptionCount is 0 until addException is called.
    super(ActionConstants.ACTION_EXCEPTION);
  }

	//throw exception with error message and/or the message for the given message id
	public ActionException(
		int exc_type,
		String recId,
		int msgID,
		String msg) {
		super(ActionConstants.ACTION_EXCEPTION);
		// msgID selects fixed text that is put before msg: msgID 8 with msg "disk full" gives
		// "generic error. disk full", while an unknown msgID leaves msg unchanged.
		init(exc_type, recId, constructErrorMessage(msg, msgID));
	}
  //standard constructor
  public ActionException( 
    int exc_type,
    String recId,
    String msg) {
    super(ActionConstants.ACTION_EXCEPTION);
		init(exc_type, recId, msg);
  }	

	private void init(
		int exc_type,
		String recId,
		String msg) {

    addFirstElement(exc_type);
    // Nulls become empty strings here, so getExceptionRecId and getExceptionMessage return "" for
    // these entries rather than null.
    if (recId == null) {
      recId = "";
    }
    if (msg==null) {
      msg = "";
    }
    // All four columns get a value in the same call, which keeps each entry at one shared index;
    // constructor-built entries always carry TSSDATE0 as their date.
    addSecondElement(recId);
    addThirdElement(msg);
    addFourthElement(TSSDate.TSSDATE0);				
      if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionException", "init", 265, 0, "ActionException exc_type=" + exc_type + ";recId=" + recId + ";msg=" + msg);
			}
	}	

  //standard constructor
  public ActionException(
    int exc_type,
    String recId) {
    this(exc_type, recId, "");
  }
  //standard constructor
  public ActionException(
    int exc_type) {
    this(exc_type, "", "");
  }
  // attached constructor from ao object
  public ActionException(ActionObject ao) {
    super(ao);
    // Wraps an existing ActionObject instead of building entries; the assertion checks that its
    // action type is ACTION_EXCEPTION.
    Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_EXCEPTION);
  }
	//add an excetion to this object
	public final void addException(
		int exc_type,
		String recId,
		String message,
		TSSDate date) {
      addFirstElement(exc_type);
      // Unlike init, only the record id is defaulted here; a null message or date is passed on as
      // given.
      if (recId != null) {
        addSecondElement(recId);
      } else {
        addSecondElement("");
      }
      addThirdElement(message);
			addFourthElement(date);
	}
  //add an excetion object to this object
  public final void addException(ActionException ex) {
    // Copies the entries of ex in index order, so they follow any entries already held here and
    // keep their original dates.
    for (int i = 0; i < ex.getExceptionCount(); i++) {
      addException(
        ex.getExceptionType(i), 
        ex.getExceptionRecId(i), 
        ex.getExceptionMessage(i),
				ex.getExceptionDate(i)
				);
    }
  }
  /*
   * Accessor Methods
   */
  public final int getExceptionCount() {
    // Valid indexes for the four getters below run from 0 to this count minus 1.
    return getBothCount();
  }
  public final int getExceptionType(int index) {
    return firstIntAt(index);
  }
  public final String getExceptionRecId(int index) {
    return secondStringAt(index);
  }
  public final String getExceptionMessage(int index) {
    return thirdStringAt(index);
  }
  public final TSSDate getExceptionDate(int index) {
    return fourthDateAt(index);
  }

  public static String getExceptionString(int msgId) {
    String exceptionMsg = null;

    switch(msgId)
    {
    case EXC_EXCEED_TOTAL_QUOTA:
        exceptionMsg = "total quota exceeded";
        break;
    case EXC_EXCEED_CONTACT_QUOTA:
        exceptionMsg = "contact quota exceeded";
        break;
    case EXC_RECORDID_STRING_TO_LONG:
        exceptionMsg = "record id string too long";
        break;
    case EXC_NON_ADMIN_USER:
        exceptionMsg = "non-admin user";
        break;
    case EXC_DUPLICATE_LOGIN_NAME:
        exceptionMsg = "duplicate login name";
        break;
    case EXC_EXCEED_MAX_RECORD_LENGTH:
        exceptionMsg = "max record length exceeded";
        break;
    case EXC_NO_LOGIN_NAME_FOR_ACCOUNT:
        exceptionMsg = "no login name for account";
        break;
    case EXC_GENERIC_ERROR:
        exceptionMsg = "generic error";
        break;
    case EXC_DATA_DELETED_ERROR:
        exceptionMsg = "data deleted error";
        break;
    case EXC_SESSIONID_INVALID:
        exceptionMsg = "session id invalid";
        break;
    case EXC_CONTACT_LACKS_MIN_DATA:
        exceptionMsg = "contact lacks min data";
        break;
		case EXC_CONTACT_DUPLICATE:
        exceptionMsg = "duplicate contact";
        break;
			case EXC_CONTACT_NO_ADD:
        exceptionMsg = "cannot add contact";
        break;
			case EXC_CONTACT_NICKNAME_INVALID:
        exceptionMsg = "contact nickname invalid";
        break;
			case EXC_CONTACT_BAD_RECORD:
        exceptionMsg = "bad contact record";
        break;
	    case EXC_EXCEED_EVENT_QUOTA:
        exceptionMsg = "event quota exceeded";
        break;
			case EXC_EXCEED_TASK_QUOTA:
        exceptionMsg = "task quota exceeded";
        break;
      case EXC_RETREIVING_UPDATES :
				exceptionMsg = "An error occurs while retreiving the updates.";
        break;
      case EXC_REQUEUE :
        exceptionMsg = "Requeue";
        break;
      case EXC_CANCELED :
        exceptionMsg = "Canceled";
        break;
			case EXC_INTERNAL_ERROR :
				exceptionMsg = "Internal server error";
				break;
      // Codes with a constant but no case, such as EXC_NOT_SUPPORTED_YET or
      // EXC_SERVER_NOT_RESPONDING_ERROR, also end here.
      default:
        exceptionMsg = UNKNOWN_EXCEPTION;
    }
    return exceptionMsg;
  }

	private static String constructErrorMessage(
		String msg,
		int msgID ) {
		String errorMsg = getExceptionString (msgID); 
		
		if (errorMsg.equals(UNKNOWN_EXCEPTION)) {
			errorMsg = null;
		}

		// There are four outcomes. Both null gives null, which init then stores as "". Only the
		// text gives the text, and only msg gives msg. Both give the text, a period and a space,
		// then msg.
		if (msg == null) {
			if (errorMsg == null)
				return null;
			else 
				return errorMsg;
		}
		else {
			if (errorMsg == null)
				return msg;
			else
				return errorMsg + ". " + msg;
		}
	}
}
