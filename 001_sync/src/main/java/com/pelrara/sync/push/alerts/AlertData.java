/*
 * Holds the fields of one alert about a single message, each settable and readable on its own. The
 * fields start at fixed defaults: null strings, false flags, importance 2 and time 0. toString
 * turns an instance into one log line. It reads the privacy settings from XLogManager on each call
 * and, where they require it or are missing, replaces summary, abstract, sender and folder name
 * with a marker and the value's length.
 */
package com.pelrara.sync.push.alerts;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.logging.XLogManager;

import java.util.Date;

/**
 * Indicates a big push conduit alert for a specific message
 * 
 */
public class AlertData
{
	// All values explicitly set to defaults...
	private int applicationId = 0;
	/**
	 * unid and lguid are never masked, and toString prints them even when null, which
	 * StringBuilder renders as the text "null".
	 */
	private String unid = null;
	private String lguid = null;
	private String summary = null;
	private String abstractStr = null;
	private String sender = null;
	private String folderName = null;
	private int folderRole = 0;
	private String conversation = null;
	private String noticeType = null;
	/**
	 * Importance starts at 2, not 0, so an alert whose importance is never set still shows a
	 * non-zero value; toString prints its name from AlertConstants.getImportanceString.
	 */
	private int importance = 2;
	private boolean changeAdd = false;
	private boolean changeUpdate = false;
	private boolean changeDelete = false;
	private boolean read = false;
	private boolean complete = false;
	/**
	 * Zero means no time was set, and toString leaves the time out in that case; any other value
	 * is read as milliseconds since the epoch when passed to java.util.Date.
	 */
	private long time = 0L;

	
	public int getApplicationId()
	{
		return applicationId;
	}

	public void setApplicationId(int applicationId)
	{
		this.applicationId = applicationId;
	}

	public String getUnid()
	{
		return unid;
	}

	public void setUnid(String unid)
	{
		this.unid = unid;
	}

	public String getLguid()
	{
		return lguid;
	}

	public void setLguid(String lguid)
	{
		this.lguid = lguid;
	}

	public String getSummary()
	{
		return summary;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public String getAbstract()
	{
		return abstractStr;
	}

	public void setAbstract(String _abstractStr)
	{
		this.abstractStr = _abstractStr;
	}

	public String getSender()
	{
		return sender;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	public String getFolderName()
	{
		return folderName;
	}

	public void setFolderName(String folderName)
	{
		this.folderName = folderName;
	}

	public int getFolderRole()
	{
		return folderRole;
	}

	public void setFolderRole(int folderRole)
	{
		this.folderRole = folderRole;
	}

	public String getConversation()
	{
		return conversation;
	}

	public void setConversation(String conversation)
	{
		this.conversation = conversation;
	}

	public String getNoticeType()
	{
		return noticeType;
	}

	public void setNoticeType(String noticeType)
	{
		this.noticeType = noticeType;
	}

	public int getImportance()
	{
		return importance;
	}

	public void setImportance(int importance)
	{
		this.importance = importance;
	}

	public boolean isChangeAdd()
	{
		return changeAdd;
	}

	public void setChangeAdd(boolean changeAdd)
	{
		this.changeAdd = changeAdd;
	}

	public boolean isChangeUpdate()
	{
		return changeUpdate;
	}

	public void setChangeUpdate(boolean changeUpdate)
	{
		this.changeUpdate = changeUpdate;
	}

	public boolean isChangeDelete()
	{
		return changeDelete;
	}

	public void setChangeDelete(boolean changeDelete)
	{
		this.changeDelete = changeDelete;
	}

	public boolean isRead()
	{
		return read;
	}

	public void setRead(boolean read)
	{
		this.read = read;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	@Override
	public String toString()
	{		
		// The privacy settings are read once at the start of the call and used for every masked
		// field below, so one string never mixes two settings.
		final SessionPrivacyInfo privacyInfo = XLogManager.getInstance().getPrivacyInfo();		
		final StringBuilder sb = new StringBuilder(512);
		
		sb.append(AlertData.class.getSimpleName());
		sb.append(" {applicationId=");
		sb.append(this.applicationId);
		sb.append('(');
		sb.append(AlertConstants.getApplicationIdString(this.applicationId));
		sb.append("), unid=");
		sb.append(this.unid);
		sb.append(", lguid=");
		sb.append(this.lguid);
		
		// A null summary drops the whole key, while an empty one still appears, for example as
		// "Length: 0" when masked.
		if (null != this.summary)
		{
			sb.append(", summary=");
			
			// Without privacy info, sensitive values are always hidden
			if ((null == privacyInfo) || privacyInfo.isPrivate(-242))
			{
				sb.append("@@@ Sensitive Data Removed @@@ Length: ");
				sb.append(this.summary.length());
			}
			else 
			{
				sb.append(this.summary);
			}
		}
		
		if (null != this.abstractStr)
		{
			sb.append(", abstract=");
			
			// The abstract is checked with its own isPrivate code, different from the one used for
			// the summary, so the two can be shown or hidden separately.
			if ((null == privacyInfo) || privacyInfo.isPrivate(-306))
			{
				sb.append("@@@ Sensitive Data Removed @@@ Length: ");
				sb.append(this.abstractStr.length());
			}
			else 
			{
				sb.append(this.abstractStr);
			}
		}
		
		if (null != this.sender)
		{
			sb.append(", sender=");
			
			// Sender, like folder name below, follows hideAllFields rather than a per-field
			// isPrivate check.
			if ((null == privacyInfo) || privacyInfo.hideAllFields())
			{
				sb.append("@@@ Sensitive Data Removed @@@ Length: ");
				sb.append(this.sender.length());
			}
			else
			{
				sb.append(this.sender);
			}
		}
		
		if (null != this.folderName)
		{
			sb.append(", folderName=");
			
			if ((null == privacyInfo) || privacyInfo.hideAllFields())
			{
				sb.append("@@@ Sensitive Data Removed @@@ Length: ");
				sb.append(this.folderName.length());
			}
			else
			{
				sb.append(this.folderName);
			}
		}
		
		sb.append(", folderRole=");
		sb.append(this.folderRole);
		sb.append(" (");
		sb.append(ActionConversion.folderRoleIdtoFolderRoleString(this.folderRole));
		sb.append(')');
		
		// Conversation and notice type are printed as-is whenever they are non-null, with no
		// privacy check.
		if (null != this.conversation)
		{
			sb.append(", conversation=");
			sb.append(this.conversation);
		}
		
		if (null != this.noticeType)
		{
			sb.append(", noticeType=");
			sb.append(this.noticeType);
		}
		
		sb.append(", importance=");
		sb.append(this.importance);
		sb.append('(');
		sb.append(AlertConstants.getImportanceString(this.importance));
		sb.append("), changeAdd=");
		sb.append(this.changeAdd);
		sb.append(", changeUpdate=");
		sb.append(this.changeUpdate);
		sb.append(", changeDelete=");
		sb.append(this.changeDelete);
		sb.append(", read=");
		sb.append(this.read);
		sb.append(", complete=");
		sb.append(this.complete);
		
		if (0L != this.time)
		{
			sb.append(", time=");
			sb.append(this.time);
			sb.append('(');
			// Date's own toString formats the time in the JVM's default time zone, so the same
			// alert can print differently on different hosts.
			sb.append(new Date(this.time));
			sb.append(')');
		}
		
		sb.append('}');
		
		return sb.toString();
	}

}
