/*
 * Builds one application's alert filter from a DOM Filter element and keeps it for later reads.
 * parse looks only at the element's direct children. It sets the application id, nine true/false
 * switches and two day counts, and fills folder, sender and conversation lists. Each list has a
 * plain form from Name entries and a compiled-regex form from NameRegEx entries, all
 * Base64-encoded UTF-8 text. A bad list entry is logged and skipped, but any other exception stops
 * parsing and returns false, leaving whatever was set so far in place. toString prints the filter
 * and hides non-empty lists unless the privacy settings allow them.
 */
package com.pelrara.sync.push.alerts;

import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Per-application alert filter, filled in from a "Filter" element 
 * as provided by the big push conduit.
 */
public class AlertFilter
{
	/**
	 * Stays 0 unless an Application child is parsed or the setter is called.
	 */
	private int applicationId = 0;
	/**
	 * The six lists are final and never replaced, and their getters return these same mutable
	 * instances. A caller's changes therefore show up here, and a second parse adds to the entries
	 * of the first rather than clearing them.
	 */
	private final List<String> listFolders = new ArrayList<String>();
	private final List<Pattern> listFoldersRegEx = new ArrayList<Pattern>();
	private final List<String> listSenders = new ArrayList<String>();
	private final List<Pattern> listSendersRegEx = new ArrayList<Pattern>();
	private final List<String> listConversations = new ArrayList<String>();
	private final List<Pattern> listConversationsRegEx = new ArrayList<Pattern>();
	/**
	 * Every switch starts true, so an element absent from the Filter leaves that kind of change,
	 * read state or importance enabled.
	 */
	private boolean changeAdd = true;
	private boolean changeUpdate = true;
	private boolean changeDelete = true;
	private boolean read = true;
	private boolean unread = true;
	private boolean complete = true;
	private boolean importanceHigh = true;
	private boolean importanceNormal = true;
	private boolean importanceLow = true;
	/**
	 * -1 marks a day count as not given, and toString omits it then; parse stores any other
	 * integer, negative ones included.
	 */
	private int daysPast = -1;
	private int daysFuture = -1;
	
	
	/**
	 * Parses and fills in this AlertFilter object with the information 
	 * from the incoming Element, which should be a Filter element. 
	 * @param elFilter
	 * @return true if this Filter is valid, otherwise returns false.
	 */
	public boolean parse(Element elFilter)
	{
		// One try covers the whole parse, so a null elFilter, a non-numeric Application or a
		// non-numeric day count all end in the catch below and return false.
		try
		{
			// The element name must be exactly "Filter"; a case or namespace-prefix difference is
			// rejected without reading any children.
			if (!"Filter".equals(elFilter.getNodeName()))
			{
				if (XLog.isLoggable(XLog.WARNING))
				{
					XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), "parse", 64, 0, 
							"Filter is the only valid input Element, but this Element has name " + elFilter.getNodeName() + ".");
				}
				
				return false;
			}
			
			// getChildNodes also returns text and comment nodes; whitespace between tags, where
			// the DOM keeps it, reaches the final else under a name such as "#text" and is only
			// logged.
			final NodeList nlChildrenFilter = elFilter.getChildNodes();
			Node nChildFilter;
			String input;
			// Shared by all list branches and reset before each decode, so a warning shows null
			// when Base64 decoding failed and the decoded text when only regex compilation failed.
			String inputDecoded = null;
			
			for (int i = 0; i < nlChildrenFilter.getLength(); i++)
			{
				nChildFilter = nlChildrenFilter.item(i);
				
				if ("Application".equals(nChildFilter.getNodeName()))
				{
					// Integer.parseInt does not trim, so "7" gives 7 but " 7" throws, which makes
					// the whole parse return false.
					this.applicationId = Integer.parseInt(nChildFilter.getTextContent());
				}			
				else if ("FolderList".equals(nChildFilter.getNodeName()))
				{
					final NodeList nlChildrenFolderList = nChildFilter.getChildNodes();
					Node nChildFolderList;
					
					for (int k = 0; k < nlChildrenFolderList.getLength(); k++)
					{
						nChildFolderList = nlChildrenFolderList.item(k);
						
						if ("Name".equals(nChildFolderList.getNodeName()))
						{
							input = nChildFolderList.getTextContent();
							inputDecoded = null; 
							
							try
							{
								// Decoding failures, bad UTF-8 handling and empty input all land
								// in the catch below, so only this entry is dropped and the loop
								// goes on to the next sibling.
								inputDecoded = new String(Base64.decode(input), "UTF-8");
								this.listFolders.add(inputDecoded); 
							}						
							catch (Exception e)
							{							
								if (XLog.isLoggable(XLog.WARNING))
								{
									XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
											"parse", 94, 0, 
											"Name " + inputDecoded + " from encoded input " + input + " is invalid, so it will be ignored as a child of " 
											+ "FolderList", e);
								}
							}
						}
						else if ("NameRegEx".equals(nChildFolderList.getNodeName()))
						{
							input = nChildFolderList.getTextContent();
							inputDecoded = null; 
							
							try
							{
								inputDecoded = new String(Base64.decode(input), "UTF-8");
								// Pattern.compile can throw PatternSyntaxException on the decoded
								// text; that is caught here too, so one bad expression skips only
								// itself.
								this.listFoldersRegEx.add(Pattern.compile(inputDecoded));
							}						
							catch (Exception e)
							{
								if (XLog.isLoggable(XLog.WARNING))
								{
									XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
											"parse", 111, 0, 
											"NameRegEx " + inputDecoded + " from encoded input " + input + " is invalid, so it will be ignored as a child of " 
											+ "FolderList", e);
								}
							}
						}
						else if (XLog.isLoggable(XLog.WARNING))
						{
							// An unknown tag inside a list is logged and ignored, never treated as
							// an error, so parse still returns true.
							XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
									"parse", 119, 0, 
									"Tag " + nChildFolderList.getNodeName() + " is invalid as a child of " + "FolderList");
						}
					}
				}
				else if ("SenderList".equals(nChildFilter.getNodeName()))
				{
					final NodeList nlChildrenSenderList = nChildFilter.getChildNodes();
					Node nChildSenderList;
					
					for (int k = 0; k < nlChildrenSenderList.getLength(); k++)
					{
						nChildSenderList = nlChildrenSenderList.item(k);
						
						if ("Name".equals(nChildSenderList.getNodeName()))
						{
							input = nChildSenderList.getTextContent();
							inputDecoded = null;
							
							try
							{
								inputDecoded = new String(Base64.decode(input), "UTF-8");
								this.listSenders.add(inputDecoded); 
							}
							catch (Exception e)
							{
								if (XLog.isLoggable(XLog.WARNING))
								{
									XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
											"parse", 141, 0, 
											"Name " + inputDecoded + " from encoded input " + input + " is invalid, so it will be ignored as a child of " 
											+ "SenderList", e);
								}
							}
						}
						else if ("NameRegEx".equals(nChildSenderList.getNodeName()))
						{
							input = nChildSenderList.getTextContent();
							inputDecoded = null; 
							
							try
							{
								inputDecoded = new String(Base64.decode(input), "UTF-8");
								this.listSendersRegEx.add(Pattern.compile(inputDecoded));
							}					
							catch (Exception e)
							{
								if (XLog.isLoggable(XLog.WARNING))
								{
									XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
											"parse", 158, 0, 
											"NameRegEx " + inputDecoded + " from encoded input " + input + " is invalid, so it will be ignored as a child of " 
											+ "SenderList", e);
								}
							}
						}
						else if (XLog.isLoggable(XLog.WARNING))
						{
							XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
									"parse", 166, 0, 
									"Tag " + nChildSenderList.getNodeName() + " is invalid as a child of " + "SenderList");
						}
					}
				}
				else if ("ConversationList".equals(nChildFilter.getNodeName()))
				{
					final NodeList nlChildrenConversationList = nChildFilter.getChildNodes();
					Node nChildConversationList;
					
					for (int k = 0; k < nlChildrenConversationList.getLength(); k++)
					{
						nChildConversationList = nlChildrenConversationList.item(k);
						
						if ("Name".equals(nChildConversationList.getNodeName()))
						{
							input = nChildConversationList.getTextContent();
							inputDecoded = null; 
							
							try
							{
								inputDecoded = new String(Base64.decode(input), "UTF-8");
								this.listConversations.add(inputDecoded); 
							}
							catch (Exception e)
							{
								if (XLog.isLoggable(XLog.WARNING))
								{
									XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
											"parse", 188, 0, 
											"Name " + inputDecoded + " from encoded input " + input + " is invalid, so it will be ignored as a child of " 
											+ "ConversationList", e);
								}
							}
						}
						else if ("NameRegEx".equals(nChildConversationList.getNodeName()))
						{
							input = nChildConversationList.getTextContent();
							inputDecoded = null; 
							
							try
							{
								inputDecoded = new String(Base64.decode(input), "UTF-8");
								this.listConversationsRegEx.add(Pattern.compile(inputDecoded));
							}						
							catch (Exception e)
							{
								if (XLog.isLoggable(XLog.WARNING))
								{
									XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
											"parse", 204, 0, 
											"NameRegEx " + inputDecoded + " from encoded input " + input + " is invalid, so it will be ignored as a child of " 
											+ "ConversationList", e);
								}
							}
						}
						else if (XLog.isLoggable(XLog.WARNING))
						{
							XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
									"parse", 211, 0, 
									"Tag " + nChildConversationList.getNodeName() + " is invalid as a child of " + "ConversationList");
						}
					}
				}
				else if ("ChangeAdd".equals(nChildFilter.getNodeName()))
				{
					// Boolean.parseBoolean never throws: only "true" in any letter case gives
					// true, so "yes", "1" or " true" turn the switch off.
					this.changeAdd = Boolean.parseBoolean(nChildFilter.getTextContent());
				}
				else if ("ChangeUpdate".equals(nChildFilter.getNodeName()))
				{
					this.changeUpdate = Boolean.parseBoolean(nChildFilter.getTextContent());
				}
				else if ("ChangeDelete".equals(nChildFilter.getNodeName()))
				{
					this.changeDelete = Boolean.parseBoolean(nChildFilter.getTextContent());
				}
				else if ("Read".equals(nChildFilter.getNodeName()))
				{
					this.read = Boolean.parseBoolean(nChildFilter.getTextContent());
				}
				else if ("Unread".equals(nChildFilter.getNodeName()))
				{
					this.unread = Boolean.parseBoolean(nChildFilter.getTextContent());
				}
				else if ("Complete".equals(nChildFilter.getNodeName()))
				{
					this.complete = Boolean.parseBoolean(nChildFilter.getTextContent());
				}
				else if ("ImportanceHigh".equals(nChildFilter.getNodeName()))
				{
					this.importanceHigh = Boolean.parseBoolean(nChildFilter.getTextContent());
				}
				else if ("ImportanceNormal".equals(nChildFilter.getNodeName()))
				{
					this.importanceNormal = Boolean.parseBoolean(nChildFilter.getTextContent());
				}
				else if ("ImportanceLow".equals(nChildFilter.getNodeName()))
				{
					this.importanceLow = Boolean.parseBoolean(nChildFilter.getTextContent());
				}
				else if ("NumberOfDaysFuture".equals(nChildFilter.getNodeName()))
				{
					// Unlike the boolean switches, a bad number here throws and aborts the
					// remaining children, so switches listed later in the Filter keep their
					// defaults.
					this.daysFuture = Integer.parseInt(nChildFilter.getTextContent());
				}
				else if ("NumberOfDaysPast".equals(nChildFilter.getNodeName()))
				{
					this.daysPast = Integer.parseInt(nChildFilter.getTextContent());
				}
				else if (XLog.isLoggable(XLog.WARNING))
				{
					XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
							"parse", 262, 0, 
							"Tag " + nChildFilter.getNodeName() + " is invalid as a child of " + "Filter");
				}
			}
			
			// True only means the element was named Filter and no exception escaped; entries
			// skipped above are not counted against it.
			return true;
		}
		catch (Exception e)
		{
			// Fields and list entries set before the exception are not rolled back, so a filter
			// that returned false can still be partly filled.
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.push.alerts", AlertFilter.class.getSimpleName(), 
						"parse", 268, 0, e);
			}
			
			return false;
		}
	}

	public int getApplicationId()
	{
		return applicationId;
	}

	public void setApplicationId(int applicationId)
	{
		this.applicationId = applicationId;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getListFolders()
	{
		return listFolders;
	}

	public List<Pattern> getListFoldersRegEx()
	{
		return listFoldersRegEx;
	}

	public List<String> getListSenders()
	{
		return listSenders;
	}

	public List<Pattern> getListSendersRegEx()
	{
		return listSendersRegEx;
	}

	public List<String> getListConversations()
	{
		return listConversations;
	}

	public List<Pattern> getListConversationsRegEx()
	{
		return listConversationsRegEx;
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

	public boolean isUnread()
	{
		return unread;
	}

	public void setUnread(boolean unread)
	{
		this.unread = unread;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}

	public boolean isImportanceHigh()
	{
		return importanceHigh;
	}

	public void setImportanceHigh(boolean importanceHigh)
	{
		this.importanceHigh = importanceHigh;
	}

	public boolean isImportanceNormal()
	{
		return importanceNormal;
	}

	public void setImportanceNormal(boolean importanceNormal)
	{
		this.importanceNormal = importanceNormal;
	}

	public boolean isImportanceLow()
	{
		return importanceLow;
	}

	public void setImportanceLow(boolean importanceLow)
	{
		this.importanceLow = importanceLow;
	}

	public int getDaysPast()
	{
		return daysPast;
	}

	public void setDaysPast(int daysPast)
	{
		this.daysPast = daysPast;
	}

	public int getDaysFuture()
	{
		return daysFuture;
	}

	public void setDaysFuture(int daysFuture)
	{
		this.daysFuture = daysFuture;
	}

	@Override
	public String toString()
	{
		// As in AlertData, the privacy settings are read once; a null value here counts as hiding
		// every non-empty list.
		final SessionPrivacyInfo privacyInfo = XLogManager.getInstance().getPrivacyInfo();		
		final StringBuilder sb = new StringBuilder(512);
		
		sb.append(AlertFilter.class.getSimpleName());
		sb.append(" {applicationId=");
		sb.append(this.applicationId);
		sb.append('(');
		sb.append(AlertConstants.getApplicationIdString(this.applicationId));
		sb.append("), listFolders=");
		
		// Non-empty lists are only shown when privacy info allows it
		if (this.listFolders.isEmpty() || ((null != privacyInfo) && !privacyInfo.hideAllFields()))
		{
			sb.append(this.listFolders);
		}
		else
		{
			sb.append("@@@ Sensitive Data Removed @@@ Length: ");
			sb.append(this.listFolders.size());
		}
		
		sb.append(", listFoldersRegEx=");
		
		if (this.listFoldersRegEx.isEmpty() || ((null != privacyInfo) && !privacyInfo.hideAllFields()))
		{
			// Pattern's toString is its source expression, so with privacy allowing it the regex
			// lists print as readable patterns, for example [a.*b].
			sb.append(this.listFoldersRegEx);
		}
		else
		{
			sb.append("@@@ Sensitive Data Removed @@@ Length: ");
			sb.append(this.listFoldersRegEx.size());
		}
		
		sb.append(", listSenders=");
		
		if (this.listSenders.isEmpty() || ((null != privacyInfo) && !privacyInfo.hideAllFields()))
		{
			sb.append(this.listSenders);
		}
		else
		{
			// When hidden, only the count appears: three senders print as "Length: 3".
			sb.append("@@@ Sensitive Data Removed @@@ Length: ");
			sb.append(this.listSenders.size());
		}
		
		sb.append(", listSendersRegEx=");
		
		if (this.listSendersRegEx.isEmpty() || ((null != privacyInfo) && !privacyInfo.hideAllFields()))
		{
			sb.append(this.listSendersRegEx);
		}
		else
		{
			sb.append("@@@ Sensitive Data Removed @@@ Length: ");
			sb.append(this.listSendersRegEx.size());
		}

		sb.append(", listConversations=");
		
		if (this.listConversations.isEmpty() || ((null != privacyInfo) && !privacyInfo.hideAllFields()))
		{
			sb.append(this.listConversations);
		}
		else
		{
			sb.append("@@@ Sensitive Data Removed @@@ Length: ");
			sb.append(this.listConversations.size());
		}
			
		sb.append(", listConversationsRegEx=");
		
		if (this.listConversationsRegEx.isEmpty() || ((null != privacyInfo) && !privacyInfo.hideAllFields()))
		{
			sb.append(this.listConversationsRegEx);
		}
		else
		{
			sb.append("@@@ Sensitive Data Removed @@@ Length: ");
			sb.append(this.listConversationsRegEx.size());
		}
		
		sb.append(", changeAdd=");
		sb.append(this.changeAdd);
		sb.append(", changeUpdate=");
		sb.append(this.changeUpdate);
		sb.append(", changeDelete=");
		sb.append(this.changeDelete);
		sb.append(", read=");
		sb.append(this.read);
		sb.append(", unread=");
		sb.append(this.unread);
		sb.append(", complete=");
		sb.append(this.complete);
		sb.append(", importanceHigh=");
		sb.append(this.importanceHigh);
		sb.append(", importanceNormal=");
		sb.append(this.importanceNormal);
		sb.append(", importanceLow=");
		sb.append(this.importanceLow);
		
		// Day counts appear only when set, so a filter from a Filter with no day elements prints
		// none of these keys.
		if (-1 != this.daysPast)
		{
			sb.append(", daysPast=");
			sb.append(this.daysPast);
		}
		
		if (-1 != this.daysFuture)
		{
			sb.append(", daysFuture=");
			sb.append(this.daysFuture);
		}
		
		sb.append('}');
		
		return sb.toString();
	}

}
