/*
 * Defines the element names and nesting table for an alerts XML vocabulary, exposed as a single
 * shared XML.DTD built once when the class loads. The Tags constants supply the element names, the
 * private DTD_INFO table arranges them into rows, and the public DTD field wraps that table. The
 * class holds only static members, so callers use AlertDTD.DTD and the constants directly.
 */
package com.pelrara.sync.TSS.SyncMLServer.parser.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;

/**
 * DTD for lotus alerts
 * 
 */
public class AlertDTD
{
  // XML specific variables
  public static final String MIMETYPE_XML = "application/traveler-alerts+xml";
  /**
   * Namespace URN that fills the second slot of every row in DTD_INFO, so all elements of this
   * vocabulary share one namespace.
   */
  public static final String URN_ALERTS = "alerts:alerts";

  /**
   * Element local names as they are spelled in the table; every constant here has its own row in
   * DTD_INFO, and the strings are mixed-case, so a tag must match this exact spelling.
   */
  public static final class Tags
  {
    public static final String ALERTLIST = "AlertList";
    public static final String VERSION = "Version";
    public static final String ALERT = "Alert";
    public static final String TYPE = "Type";
    public static final String PROVIDERID = "ProviderID";
    public static final String FILTER = "Filter";
    public static final String FILTERLIST = "FilterList";
    public static final String APPLICATION = "Application";
    public static final String FOLDERLIST = "FolderList";
    public static final String NAME = "Name";
    public static final String NAMEREGEX = "NameRegEx";
    public static final String SENDERLIST = "SenderList";
    public static final String CONVERSATIONLIST = "ConversationList";
    public static final String CHANGEADD = "ChangeAdd";
    public static final String CHANGEUPDATE = "ChangeUpdate";
    public static final String CHANGEDELETE = "ChangeDelete";
    public static final String READ = "Read";
    public static final String UNREAD = "Unread";
    public static final String COMPLETE = "Complete";
    public static final String IMPORTANCEHIGH = "ImportanceHigh";
    public static final String IMPORTANCENORMAL = "ImportanceNormal";
    public static final String IMPORTANCELOW = "ImportanceLow";
    public static final String NUMBEROFDAYSPAST = "NumberOfDaysPast";
    public static final String NUMBEROFDAYSFUTURE = "NumberOfDaysFuture";
    public static final String CONTENTFILTER = "ContentFilter";
    public static final String COUNTLIST = "CountList";
    public static final String COUNT = "Count";
    public static final String COUNTTYPE = "CountType";
    public static final String SOUND = "Sound";
    public static final String INCLUDEBODY = "IncludeBody";
    public static final String INCLUDECONTENTAVAILABLE = "IncludeContentAvailable";
    public static final String INCLUDETIMESTAMP = "IncludeTimestamp";
    public static final String INCLUDEUNID = "IncludeUNID";
    public static final String INCLUDELGUID = "IncludeLGUID";
    public static final String INCLUDEFLAGS = "IncludeFlags";
    public static final String CUSTOMFIELDLIST = "CustomFieldList";
    public static final String CUSTOMFIELD = "CustomField";
    public static final String VALUE = "Value";
  }

  /**
   * Each row starts with an element tag and its namespace, then lists the tags named under it. For
   * example, the FilterList row names only Filter, and a two-entry row such as Version names none.
   * Some tags appear under several parents: Name and NameRegEx sit under FolderList, SenderList
   * and ConversationList, and Name also sits under CustomField. Application and FolderList appear
   * under both Filter and Count, so a change to any of these rows affects every parent that lists
   * it.
   */
  private static final String[][] DTD_INFO = {
      // @formatter:off
      { Tags.ALERTLIST, URN_ALERTS, Tags.VERSION, Tags.ALERT },
      { Tags.VERSION, URN_ALERTS },
      { Tags.ALERT, URN_ALERTS, Tags.TYPE, Tags.PROVIDERID, Tags.FILTERLIST, Tags.CONTENTFILTER },
      { Tags.TYPE, URN_ALERTS },
      { Tags.PROVIDERID, URN_ALERTS },
      { Tags.FILTERLIST, URN_ALERTS, Tags.FILTER },
      { Tags.CONTENTFILTER, URN_ALERTS, Tags.COUNTLIST, Tags.SOUND, Tags.INCLUDEBODY, Tags.INCLUDECONTENTAVAILABLE, Tags.INCLUDETIMESTAMP, Tags.INCLUDEUNID, Tags.INCLUDELGUID,
          Tags.INCLUDEFLAGS, Tags.CUSTOMFIELDLIST },
      { Tags.FILTER, URN_ALERTS, Tags.APPLICATION, Tags.FOLDERLIST, Tags.SENDERLIST, Tags.CONVERSATIONLIST, Tags.CHANGEADD, Tags.CHANGEUPDATE, Tags.CHANGEDELETE, Tags.READ, Tags.UNREAD, Tags.COMPLETE, Tags.IMPORTANCEHIGH, Tags.IMPORTANCELOW, Tags.IMPORTANCENORMAL, Tags.NUMBEROFDAYSFUTURE, Tags.NUMBEROFDAYSPAST },
      { Tags.APPLICATION, URN_ALERTS },
      { Tags.FOLDERLIST, URN_ALERTS, Tags.NAME, Tags.NAMEREGEX },
      { Tags.SENDERLIST, URN_ALERTS, Tags.NAME, Tags.NAMEREGEX },
      { Tags.CONVERSATIONLIST, URN_ALERTS, Tags.NAME, Tags.NAMEREGEX },
      { Tags.CHANGEADD, URN_ALERTS },
      { Tags.CHANGEUPDATE, URN_ALERTS },
      { Tags.CHANGEDELETE, URN_ALERTS },
      { Tags.READ, URN_ALERTS },
      { Tags.UNREAD, URN_ALERTS },
      { Tags.COMPLETE, URN_ALERTS },
      { Tags.IMPORTANCEHIGH, URN_ALERTS },
      { Tags.IMPORTANCELOW, URN_ALERTS },
      { Tags.IMPORTANCENORMAL, URN_ALERTS },
      { Tags.NUMBEROFDAYSFUTURE, URN_ALERTS },
      { Tags.NUMBEROFDAYSPAST, URN_ALERTS },
      { Tags.NAME, URN_ALERTS },
      { Tags.NAMEREGEX, URN_ALERTS },
      { Tags.COUNTLIST, URN_ALERTS, Tags.COUNT },
      { Tags.COUNT, URN_ALERTS, Tags.APPLICATION, Tags.COUNTTYPE, Tags.FOLDERLIST },
      { Tags.COUNTTYPE, URN_ALERTS },
      { Tags.SOUND, URN_ALERTS },
      { Tags.INCLUDEBODY, URN_ALERTS },
      { Tags.INCLUDECONTENTAVAILABLE, URN_ALERTS },
      { Tags.INCLUDETIMESTAMP, URN_ALERTS },
      { Tags.INCLUDEUNID, URN_ALERTS },
      { Tags.INCLUDELGUID, URN_ALERTS },
      { Tags.INCLUDEFLAGS, URN_ALERTS },
      { Tags.CUSTOMFIELDLIST, URN_ALERTS, Tags.CUSTOMFIELD },
      { Tags.CUSTOMFIELD, URN_ALERTS, Tags.NAME, Tags.VALUE },
      { Tags.VALUE, URN_ALERTS }
      // @formatter:on
  };

  /**
   * Built once during class initialisation from DTD_INFO, which stays private, so this object is
   * the only way other code reaches the table.
   */
  public static final XML.DTD DTD = new XML.DTD(DTD_INFO);

  /**
   * Private so the class cannot be instantiated; all its members are static.
   */
  private AlertDTD()
  {
  }
}
