package com.pelrara.sync.servlet;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.SyncMLLogger;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.push.messaging.Message;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.util.Date;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * ConnectionSMSSender forwards SMS messages via mail to mobile devices
 */
public class ConnectionSMSSender
{
	//--------------------------------------------
	// Instance variables
	//--------------------------------------------
	SMSDelayQueueRunnable smsMessageDelayQueueRunnable = null;
	String smsSenderAddress = null;

	//--------------------------------------------
	// Constructor
	//--------------------------------------------
	private static final ConnectionSMSSender instance = new ConnectionSMSSender();

	/**
	 * constructor
	 */
	private ConnectionSMSSender(){
	}

	/**
	 * @return instance of singleton ConnectionSMSSender
	 */
	public static ConnectionSMSSender getInstance(){
		return instance;
	}

	//--------------------------------------------
	// Instance methods
	//--------------------------------------------
	/**
	 * startup actions - an existing delay queue runnable is shut down before a new one is started
	 */
	public void startup(){
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionSMSSender", "startup", 61, 0);
		}

		// On restart the old runnable gets up to 10 seconds to drain before it is replaced.
		if(null != smsMessageDelayQueueRunnable){//for restart
			smsMessageDelayQueueRunnable.shutdown(10000);
		}
		smsMessageDelayQueueRunnable = new SMSDelayQueueRunnable();
		smsMessageDelayQueueRunnable.startup();
		// The runnable must be started before it is handed to the pool thread that runs it.
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, null, null, "SMS", null, false, smsMessageDelayQueueRunnable, 
			null, null);

		// The sender address is read at each startup, so a configuration change takes effect only
		// after a restart.
		smsSenderAddress = Configuration.NTS_SMS_SENDER_ADDRESS.getString();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionSMSSender", "startup", 71, 0);
		}
	}

	/**
	 * shutdown actions
	 *
	 * @param msTimeToWait number of milliseconds to wait for all queued SMS messages to be sent
	 */
	public void shutdown(long msTimeToWait){
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionSMSSender", "shutdown", 83, 0, 
				"Wait up to "+msTimeToWait+"ms");
		}

		long timeStart = System.currentTimeMillis();

		if(null != smsMessageDelayQueueRunnable){
			smsMessageDelayQueueRunnable.shutdown(msTimeToWait);
			// Clearing the field makes later sendMessage calls return false rather than queue to a
			// stopped runnable.
			smsMessageDelayQueueRunnable = null;
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionSMSSender", "shutdown", 90, 0, 
				"Wait up to "+msTimeToWait+"ms",
				"Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms");
		}
	}

	/**
	 * print status of connections
	 *
	 * @param tellCmd tell command used by Sync Server administration
	 */
	public void printStatus(AbstractAddinCommand tellCmd){
		tellCmd.printMessage("########## Connection SMS Sender ("+(new Date())+") ##########");
		tellCmd.printMessage("Description: List of all pending SMS messages to be sent.");
		tellCmd.flushOutputStream();

		//print message queue
		if(null != smsMessageDelayQueueRunnable){
			smsMessageDelayQueueRunnable.printStatus(tellCmd);
		}
	}

	/**
	 * send message
	 *
	 * @param sRes response object - outbound messages get queued
	 * @return false if not started, otherwise whether the message was queued (not whether it was ultimately sent)
	 */
	public boolean sendMessage(NTSServletResponseSerializable sRes){

		if(null == smsMessageDelayQueueRunnable){
			return false;        	
		}
		// A delay of 0 makes the message eligible for dequeue at once.
		return smsMessageDelayQueueRunnable.enqueueObject(0, sRes);
	}

	//--------------------------------------------
	// Child classes
	//--------------------------------------------
	/**
	 * SMSDelayQueueRunnable manages delay queue of messages
	 */
	final class SMSDelayQueueRunnable
	extends DelayQueueDequeueRunnable 
	{
		/**
		 * constructor
		 */
		public SMSDelayQueueRunnable(){
			super("SMS-DelQ");
		}

		@Override
		public void run(){
			// Pool threads are reused, so the suffix is appended each time this runs.
			Thread.currentThread().setName(Thread.currentThread().getName()+"[SMS]");//set thread name here (since threads are reused)
			super.run();
		}

		@Override
		public void processDequeuedObject(Object obj){
			NTSServletResponseSerializable sRes = (NTSServletResponseSerializable)obj;
			if(null == sRes){
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionSMSSender$SMSDelayQueueRunnable", "processDequeuedObject", 173, 0, 
							"MessageSenderDelayQueueObject was null and never should be");
				}
				return;
			}

			//sending could block, so run it in a ThreadPool thread instead of here,
			//where other messages could not be dequeued until it is done
			SendMessageRunnable smr = new SendMessageRunnable(sRes);
			// Sending is handed off so that one slow send does not hold up dequeuing of other
			// messages.
			ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_PUSH, sRes.userId, sRes.deviceId, 
				"Send SMS message", null, false, smr, null, null);
		}
	}

	/**
	 * sendMessageRunnable sends message in thread pool thread
	 */
	protected class SendMessageRunnable
	implements Runnable
	{
		private final NTSServletResponseSerializable sRes;

		/**
		 * constructor
		 *
		 * @param sRes response object - outbound messages get queued
		 */
		public SendMessageRunnable(NTSServletResponseSerializable sRes){
			this.sRes = sRes;
		}

		@Override
		public void run(){
			if(null == sRes){
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionSMSSender$SendMessageRunnable", "run", 199, 0,
							"MessageSenderDelayQueueObject was null and never should be");
				}
				return;
			}

			// Each check below drops the message for good after logging; only a NotesException
			// leads to a retry.
			if(null == sRes.userId || null == sRes.deviceId){
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionSMSSender$SendMessageRunnable", "run", 205, 0,
							"User ID or Device ID was null and never should be, so cannot send "+
							Message.getLoggingStringFromRawBytes(sRes.body));
				}
				return;
			}

			if (null == sRes.smsAddress || 1>sRes.smsAddress.length()) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionSMSSender$SendMessageRunnable", "run", 212, 0,
							"SMS Address was null or empty and never should be, so cannot send "+
							Message.getLoggingStringFromRawBytes(sRes.body));
				}
				return;
			}

			if (null == sRes.body) {
				//if statement above should vaildate address, but not body
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionSMSSender$SendMessageRunnable", "run", 219, 0,
							"data is null, so nothing to send");
				}
				return;
			}

			sRes.isSMSMessage = true;		//for logging purposes

			Document alertMail = null;
			Database db = null;
			try {		//try-catch for NotesException
				DominoDBInfo dbInfo = new DominoDBInfo();
				// The user's mail database details are filled into dbInfo, which is used both to
				// find mail.box and for the fallback From address.
				Dispatch.getNativeAccess().lookupUser(sRes.userId, true, dbInfo, true, false, true, "PushSMS");
				db = ContentStore.getMailDotBox(dbInfo);

				if (null == db) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionSMSSender$SendMessageRunnable", "run", 241, 0,
								"Database for outgoing mail could not be found on server "+
								dbInfo.getPrimaryServer()+" or any replicas, so cannot send "+Message.getLoggingStringFromRawBytes(sRes.body));
					}
					return;
				}

				alertMail = db.createDocument();
				// Registering the document for cleanup goes before any early return so it is still
				// tracked if a later step returns.
				ContentStore.addDominoObject(alertMail);	//make sure it is added for cleanup
				
				// A null result drops the message without retry; the document already created is
				// recycled in finally but never saved.
				String smsEncodedData = Utilities.convertBytesTo2CharStrings(sRes.body);
				if (null==smsEncodedData) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionSMSSender$SendMessageRunnable", "run", 253, 0,
							"no encoded data, so cannot send "+
							Message.getLoggingStringFromRawBytes(sRes.body));
					}
					return;
				}

				alertMail.replaceItemValue("Form", "Memo");
                alertMail.replaceItemValue("Body", "x-ibm-push:" + smsEncodedData);
                alertMail.replaceItemValue("SendTo", sRes.smsAddress);
                alertMail.replaceItemValue("Recipients", sRes.smsAddress);
                // From is chosen in order: configured sender address, then the mail owner's
                // internet address, then the SMS address itself.
                if (null!=smsSenderAddress && !smsSenderAddress.isEmpty()) {
                	alertMail.replaceItemValue("From", smsSenderAddress);               	
                } else if (dbInfo.isSet() && null!=dbInfo.getMailOwnerInternetAddress() && !dbInfo.getMailOwnerInternetAddress().isEmpty()) {
                	alertMail.replaceItemValue("From", dbInfo.getMailOwnerInternetAddress());               	
                } else {
                	alertMail.replaceItemValue("From", sRes.smsAddress);               	
                }

                //the following removes form autoprocessing, so results won't go into Inbox
                //even if it has a form, it won't do anything.  Indicate to ignore formula and build no validate documents.
                //THIS HAS TO EXEST BEFORE IT IS SAVED TO DISK!  It needs to be implemened here for this to work
                alertMail.replaceItemValue("$Disclaimed", "1");

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionSMSSender$SendMessageRunnable", "run", 306, 0,
						"Sending message via SMS using database "+db.getFilePath()+" on "+db.getServer()+" to "+sRes.smsAddress +
						" "+"x-ibm-push:" + smsEncodedData);
				}

                alertMail.save();		//return value of save() is not checked
				// The sender is told only after save(); a NotesException from save() skips this
				// and leads to a retry instead.
				MessageSender.getInstance().messageSent(sRes);//enqueue removal from list in Message Sender after message is received

				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionSMSSender$SendMessageRunnable", "run", 310, 0,
						"SMS message sent successfully "+Message.getLoggingStringFromMessageBytes(sRes.pushMsgType, sRes.body) +
						" which was encoded for SMS as "+"x-ibm-push:"+smsEncodedData);
				}
				Stats.inc("Push.Sent.SMS");
				logMessage();
			} catch (NotesException ne) {//try-catch for NotesException
				try {//inner try-catch for NotesException
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionSMSSender$SendMessageRunnable", "run", 320, 0,
								"Exception encountered trying to use database "+db.getFilePath()+" on "+
								db.getServer()+" to send SMS message for "+
		      					Message.getLoggingStringFromMessageBytes(sRes.pushMsgType, sRes.body)+".  It will be retried in 5 minutes", ne);
					}
				} catch (NotesException ne2) {//inner try-catch for NotesException
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionSMSSender$SendMessageRunnable", "run", 327, 0,
								"Exception encountered trying to use database "+db+
								" to send SMS message for "+Message.getLoggingStringFromMessageBytes(sRes.pushMsgType, sRes.body)+
								".  It will be retried in 5 minutes", ne);
					}
				}
				// The same response is queued again with a 300000 ms (5 minute) delay; there is no
				// retry limit, so a lasting failure retries every 5 minutes.
				smsMessageDelayQueueRunnable.enqueueObject(300000L, sRes);//wait 5 minutes to retry
				return;
			} finally {
				if (null != alertMail) {				
					ContentStore.recycleDominoObject(alertMail);
				}
			}
		}

		/**
		 * log the message
		 */
		private void logMessage(){
			if(null != sRes && SyncMLLogger.isLogging(sRes.userId)){
				// Anonymous users and messages not tied to a device are not written to the
				// per-user log.
				if ("Anonymous".equalsIgnoreCase(sRes.userId)){
					return;
				}
				if(!sRes.isDeviceIdSpecific){
					return;
				}
				sRes.calculateValues();
				SyncMLLogger.log(sRes.userId, sRes.deviceId, sRes.logKey, "", false, SyncMLLogger.DOCUMENT_TYPE_SYNCML, null, null, sRes, true);
			}
		}
	}

}
