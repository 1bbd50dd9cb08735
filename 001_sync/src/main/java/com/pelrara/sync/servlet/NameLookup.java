package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringEscapeUtils;

public final class NameLookup
{
   public static final String ACTIVE_SYNC_OUTPUT_FORMAT = "AS";
   public static final String HTML_OUTPUT_FORMAT = "HTML";
   public static final String VCARD_OUTPUT_FORMAT = "VCARD";
   
   public static final int NL_STATUS_ERROR = -1;
   public static final int NL_STATUS_RESULTS_OK = 1;
   public static final int NL_STATUS_RESULTS_TRUNCATED = 2;
   public static final int NL_STATUS_TOO_MANY_NAMES = 3;
   public static final String HTTP_HEADER_LOOKUP_STATUS = "X-IBM-LOOKUP-STATUS";

   /**
    * Object to hold query specification for name lookup.
    */
   static final class Query {
      // query string
      String queryString = null; // must specify
      // ranges, indicating individual results of the query that are wanted, important
      // when truncating result sets so that client can do additional queries to obtain more
      // individual results.
      int rangeMin = 0; // default is first matching 
      int rangeMax = Integer.MAX_VALUE; // default is all matching

      @Override
      public String toString()
      {
         return "Query=" + queryString + ", Range min=" + rangeMin + ", max=" + rangeMax;
      }
   }

   /**
    * One lookup's outcome. rc is 0 on success, the Domino code on lookup failure, NL_STATUS_ERROR
    * for a query that is too short, or -3 after an exception.
    */
   public static final class DominoResultSet {

      // return code from Domino query
      int rc = 0; // assume all is ok if not set

      // results of the query.
      // Map key is the query string used to obtain the results.
      // Map value is the contents of the matching entries. Each matching entry is itself a
      // a map of the specific items in that entry to handle multi-valued (i.e.
      // multiple email addresses that all exist in a particular entry). Thus the
      // inner Map map key is the item name (i.e. "cn") and the value is the content
      // of the item (i.e. the email address)
      final Map<String,List<Map<String,List<String>>>> results = new HashMap<String,List<Map<String,List<String>>>>();

      // The number of total records. This may be larger than the number of results written out
      // if the lookup results were truncated to the configured maximum number of records.
      int recordCount = 0;

      /**
       * Return the results of this query
       * 
       * @return The results of this query
       */
      public Map<String,List<Map<String,List<String>>>> getResults() { return this.results; }

      /**
       * Return number of results of this query.
       * 
       * @return The number of results.
       */
      public int getResultsSize() { return this.results.size(); }
      
      /**
       * Dump results if debug is active.
       */
      public void dumpResults()
      {
         // The dump is built only when FINEST logging is on, because formatting every result can
         // be costly.
         if (XLog.isLoggable(XLog.FINEST)) {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final PrintStream ps = new PrintStream(bout);
            dumpResultsToString(ps);
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.servlet",
                        "NameLookup$DominoResultSet",
                        "dumpResults",
                        142,
                        0,
                        bout.toString());
            }
         }
      }

      /**
       * Dump results to a given PrintStream
       * 
       * @param out Output PrintStream for dumping of results structure
       */
      public void dumpResultsToString(PrintStream out)
      {
         // The END marker is printed in finally, so even a dump that fails partway is closed off.
         out.println("*** Dump lookup results structure - BEGIN ***");

         try {
            if (null == results) {
               out.println("results = null");
            } else {
               final Iterator<String> it = results.keySet().iterator();
               while (it.hasNext()) {
                  String key = it.next();
                  List<Map<String,List<String>>> value = results.get(key);
                  if (null == value) {
                     out.println("Query String \"" + key + "\" resulted in 0 results");
                  } else {
                     final Iterator<Map<String,List<String>>> value1Iterator = value.iterator();
                     final int numTotal = value.size();
                     int numCurrent = 0;
                     out.println("Query String \"" + key + "\" resulted in " + numTotal + " results");
                     while (value1Iterator.hasNext()) {
                        ++numCurrent;
                        final StringBuilder sb = new StringBuilder(1024);
                        sb.append("Result " + numCurrent + '/' + numTotal + ':');
                        Map<String,List<String>> mapItem = value1Iterator.next();
                        if (null == mapItem) {
                           sb.append(" null");
                        } else {
                           final Iterator<String> mapIterator = mapItem.keySet().iterator();
                           while (mapIterator.hasNext()) {
                              String mapKey = mapIterator.next();
                              boolean bKeyWritten = false;
                              List<String> mapItems = mapItem.get(mapKey);
                              final Iterator<String> mapItemIterator = mapItems.iterator();
                              while (mapItemIterator.hasNext()) {
                                 String itemValue = mapItemIterator.next();
                                 // Null and empty values are skipped, and an item with only such
                                 // values is not shown at all.
                                 if (null != itemValue && !itemValue.isEmpty()) {
                                    if (bKeyWritten) {
                                       sb.append(", ");
                                    } else {
                                       bKeyWritten = true;
                                       sb.append(" [");
                                       sb.append(mapKey);
                                       sb.append('=');
                                    }
                                    sb.append(itemValue);
                                 }
                              }
                              if (bKeyWritten) {
                                 sb.append(']');
                              }
                           }
                        }
                        out.println(sb.toString());
                     }  
                  }
               }
            }  
           
         } finally {
            out.println("**** Dump lookup results structure - END ***");
         }
      }
   }

   /**
    * Methods to provide result based on query.
    */
   interface ResultProvider {

      /**
       * Getter method for list of names representing items that may contain internet addresses.
       */
      List<String> getNameLookupEmailAddressItems(); 
   
      /**
       * Provide result based on query.
       * 
       * @param query Query specification for name lookup.
       * @return Results of query.
       */
      DominoResultSet getResult(Query query);
      /**
       * Filter results to eliminate duplicates and entries that should not be returned
       * @param nameLookupResult The results to filter in place
       */
      void filterResult(DominoResultSet nameLookupResult);

   }
   
   /**
    * Implementor of ResultProvider interface that provides results from
    * name lookup in Domino.
    */
   static class DominoNameLookupResultProvider implements ResultProvider
   {
      private final String[] nameLookupNamespaces;
      private final int nameLookupFlags;
      private final String[] nameLookupItems;
      private final List<String> nameLookupEmailAddressItems;
      private final String[] nameLookupUniqueItemsRequest;
      private final String[] nameLookupUniqueItemsResponse;
      
      /**
       * Each comma-separated setting is trimmed, blank entries are skipped, and duplicates are
       * removed, except for the unique-items list, which keeps duplicates. An empty setting gives
       * an empty array.
       */
      DominoNameLookupResultProvider()
      {
         // create lookup name spaces array from config
         String s = Configuration.NTS_NAME_LOOKUP_NAMESPACE.getString();
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "<init>", 253, 0,
                             Configuration.NTS_NAME_LOOKUP_NAMESPACE.name() + " from config = " + s);
         }
         StringTokenizer st = new StringTokenizer(s, ","); // may be empty, results on adds below
         final List<String> namespaceList = new ArrayList<String>();
         while (st.hasMoreTokens()) {
            final String field = st.nextToken().trim();
            if (!field.isEmpty() && !namespaceList.contains(field)) { // be wary of empty space
               namespaceList.add(field);
            }
         }
         nameLookupNamespaces = namespaceList.toArray(new String[0]); // empty array must be fed in to tell toArray the desired type

         // get nameLookupFlags from config
         nameLookupFlags = Configuration.NTS_NAME_LOOKUP_FLAGS.getInt();
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "<init>", 268, 0,
                             Configuration.NTS_NAME_LOOKUP_FLAGS.name() + " from config = " + nameLookupFlags);
         }

         // create lookup items array from config
         s = Configuration.NTS_NAME_LOOKUP_ITEMS_EXT.getString();
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "<init>", 271, 0,
                             Configuration.NTS_NAME_LOOKUP_ITEMS_EXT.name() + " from config = " + s);
         }
         st = new StringTokenizer(s, ","); // may be empty, results on adds below
         final List<String> itemsList = new ArrayList<String>();
         while (st.hasMoreTokens()) {
            final String field = st.nextToken().trim();
            if (!field.isEmpty() && !itemsList.contains(field)) { // be wary of empty space
               itemsList.add(field);
            }
         }
         // This extra item is added after duplicate removal, so it is requested even if it is
         // already configured.
         if (Configuration.isInstallLotusLive()) {
            // extra name lookup item used to filter results by subscriber state
            itemsList.add("ibm-ndSaaSSubscriberState");
         }
         nameLookupItems = itemsList.toArray(new String[0]); // empty array tells toArray the desired type

         // create email address items array from config
         s = Configuration.NTS_NAME_LOOKUP_EMAILADDRESSITEMS.getString();
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "<init>", 295, 0,
                             Configuration.NTS_NAME_LOOKUP_EMAILADDRESSITEMS.name() + " from config = " + s);
         }
         st = new StringTokenizer(s, ","); // may be empty, results on adds below
         nameLookupEmailAddressItems = new ArrayList<String>();
         while (st.hasMoreTokens()) {
            final String field = st.nextToken().trim();
            if (!field.isEmpty() && !nameLookupEmailAddressItems.contains(field)) { // be wary of empty space
               nameLookupEmailAddressItems.add(field);
            }
         }

         // create unique items array - both request list and response list - from config
         s = Configuration.NTS_NAME_LOOKUP_UNIQUEITEMS.getString();
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "<init>", 310, 0,
                             Configuration.NTS_NAME_LOOKUP_UNIQUEITEMS.name() + " from config = " + s);
         }
         st = new StringTokenizer(s, ","); // may be empty, results on adds below
         final List<String> itemsListRequest = new ArrayList<String>();
         final List<String> itemsListResponse = new ArrayList<String>();
         while (st.hasMoreTokens()) {
            final String field = st.nextToken().trim();
            if (field.isEmpty()) {
               continue; // be wary of empty space
            }
            // The unique-items setting is split by its first character: entries starting with $ go
            // to the Domino request, all others are used to build the uniqueness key in
            // filterResult.
            if ('$' == field.charAt(0)) {
               // request list starts with $ character
               itemsListRequest.add(field);
            } else {
               // response list does not start with $ character
               itemsListResponse.add(field);
            }
         }
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "<init>", 331, 0,
                             "nameLookupUniqueItemsRequest = " + itemsListRequest + " and nameLookupUniqueItemsResponse = " + itemsListResponse);
         }
         nameLookupUniqueItemsRequest = itemsListRequest.toArray(new String[0]);  // empty array tells toArray the desired type
         nameLookupUniqueItemsResponse = itemsListResponse.toArray(new String[0]); // empty array tells toArray the desired type
      }

      /**
       * Return result based on query.
       * 
       * @param query Query specification for name lookup.
       * @return Results of query.
       */
      public DominoResultSet getResult(Query query)
      {
         final DominoResultSet nameLookupResult = new DominoResultSet();

         try {
            // check minimum length of query string
            int lookupQueryLength = null == query.queryString ? 0 : query.queryString.length();
            if (0 < lookupQueryLength
                     && query.queryString.toLowerCase(Locale.ENGLISH).startsWith("cn=")) {
               lookupQueryLength -= 3; // subtract for the "cn=" 
            }

            // Queries shorter than the configured minimum never reach Domino and report
            // NL_STATUS_ERROR.
            if (lookupQueryLength < Configuration.NTS_NAME_LOOKUP_MIN_LENGTH.getInt()) {
               // too small query - don't have Domino go looking for something that small
               nameLookupResult.rc = NL_STATUS_ERROR;
            } else {
               // A null server name means the lookup runs on the local server. The user's mail
               // server is used only when the traveler-as-lookup-server setting is off and the
               // dispatch thread has a mail database.
               String serverName = null; // local server

               if (!Configuration.NTS_TRAVELER_AS_LOOKUP_SERVER.getBoolean()) {
                  final DominoDBInfo mailFile = Dispatch.getDispatchThreadData().getDbInfo();
                  if (null != mailFile)
                  {
                     serverName = mailFile.getServer();
                  }
               }
               boolean bUseCustomerId = true;
               String[] names = { query.queryString };
               // Results are written straight into nameLookupResult.results, keyed by query
               // string. The request unique items (those starting with $) are passed here, while
               // the response items are used only by filterResult.
               nameLookupResult.rc = Dispatch.getNativeAccess().nameLookup(serverName,
                        true, // assume we are finding best match
                        nameLookupFlags,
                        nameLookupNamespaces,
                        names,
                        nameLookupItems,
                        nameLookupUniqueItemsRequest,
                        query.rangeMin,
                        query.rangeMax,
                        nameLookupResult.results,
                        "Corporate");
               if (0 != nameLookupResult.rc) {
                  if (XLog.isLoggable(XLog.FINE)) {
                     XLog.zIMPLfine("com.pelrara.sync.servlet",
                              "NameLookup$DominoNameLookupResultProvider",
                              "getResult",
                              380,
                              0,
                              "jniNameLookup of '" + query +
                              "' on " + (null == serverName ? "local" : serverName) +
                              " returned " + nameLookupResult.rc);
                  }
               }
            }  
         } catch (Exception e) {
            // Any exception turns into rc -3. lookup maps that to NL_STATUS_ERROR and
            // getResultsXML writes the error form with no results.
            nameLookupResult.rc = -3;
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "getResult", 388, 0, e);
            }
         }
         
         return nameLookupResult;
      }

      public void filterResult(DominoResultSet nameLookupResult)
      {
         try {
            // A failed lookup is left untouched, so its rc reaches the status header unchanged.
            if (0 != nameLookupResult.rc) {
               return;
            }

            final Iterator<String> iter1 = nameLookupResult.results.keySet().iterator();
            while (iter1.hasNext()) // outer iterator
            {
               // whether the result list for this query string was changed
               boolean isListTopChanged = false;
               // pick up top-level list from results
               final String keyTop = iter1.next();
               final List<Map<String,List<String>>> listTop = nameLookupResult.results.get(keyTop);
               // now for the results in this top-level result set
               final Set<String> setTotalHashKeys = new HashSet<String>();
               final Map<String,Map<String,List<String>>> mapMerged = new HashMap<String,Map<String,List<String>>>();
               final List<Map<String,List<String>>> listTopMerged = new ArrayList<Map<String,List<String>>>();

               final Iterator<Map<String,List<String>>> iter2 = listTop.iterator();
               while (iter2.hasNext()) { // inner iterator
                  final Map<String,List<String>> mapUser = iter2.next();

                  // check the user's subscription state if this is LotusLive
                  if (Configuration.isInstallLotusLive() && mapUser.containsKey("ibm-ndSaaSSubscriberState")) {
                     if (!mapUser.get("ibm-ndSaaSSubscriberState").isEmpty()) {
                        String subscriberState = mapUser.get("ibm-ndSaaSSubscriberState").get(0);
                        if (null != subscriberState
                                 && !subscriberState.equalsIgnoreCase("ACTIVE")
                                 && !subscriberState.equalsIgnoreCase("WORKING")) {
                           // skip this user
                           if (XLog.isLoggable(XLog.FINER)) {
                              XLog.zIMPLfiner("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "filterResult", 430, 0,
                                       "Skipping user due to subscriber state " + subscriberState + ": " + mapUser);
                           }
                           isListTopChanged = true;
                           continue;
                        }
                     }
                  }

                  // check if this complete result a duplicate
                  String hashKey = mapUser.toString();
                  // Two results count as exact duplicates when their map toString forms match,
                  // which depends on map iteration order as well as content.
                  if (!setTotalHashKeys.add(hashKey)) {
                     // duplicate result, so don't add to final result list
                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "filterResult", 440, 0,
                                 "Ignoring this result (" + hashKey + ") because it is a complete duplicate of an earlier result");
                     }
                     isListTopChanged = true;
                     continue;
                  }
                  
                  // generate the uniqueness key used to see if this result should be merged
                  String uniqueKey = generateUniquenessKey(mapUser);
                  if (uniqueKey.isEmpty()) {
                     // uniqueness criteria doesn't apply
                     listTopMerged.add(mapUser); // just add to return list
                     continue; // get next result, if any
                  }

                  // Results sharing a uniqueness key are merged into the first one seen. Only that
                  // first map stays in the output list, and it is changed in place.
                  Map<String,List<String>> mapExisting = mapMerged.get(uniqueKey);
                  if (null == mapExisting) {
                     // first time this uniqueness key has been seen, so add it to final results
                     listTopMerged.add(mapUser);
                     // and add to map for subsequent result merging
                     mapMerged.put(uniqueKey, mapUser);
                     continue; // get next result, if any
                  }

                  // existing map of results for this uniqueness key - merge this new
                  // map of results into that one
                  if (XLog.isLoggable(XLog.FINEST)) {
                     XLog.zIMPLfinest("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "filterResult", 465, 0,
                              "Merging existing (" + mapExisting + ") with new (" + mapUser + ")");
                  }
                  isListTopChanged = true;

                  // Only item names already in the first result are merged; items present only in
                  // the later result are dropped together with that result.
                  final Iterator<String> iterMerged = mapExisting.keySet().iterator();
                  while (iterMerged.hasNext()) {
                     String keyMerged = iterMerged.next();
                     List<String> existingList = mapExisting.get(keyMerged);
                     if (null == existingList) {
                        existingList = new ArrayList<String>();
                        mapExisting.put(keyMerged, existingList);
                     }

                     // An existing list counts as filled unless it is empty or holds exactly one
                     // empty string; only unfilled items take values from the later duplicate, so
                     // the first result seen keeps every value it already has.
                     if (!existingList.isEmpty() && (1 != existingList.size() || !existingList.get(0).isEmpty())) {
                        // existing list already holds a value, so leave it alone
                        continue;
                     }

                     List<String> newList = mapUser.get(keyMerged);
                     if (null == newList || newList.isEmpty()) {
                        continue;
                     }

                     // existing list is empty or holds a single empty entry
                     for (String newVal : newList) {
                        // Each non-empty new value not already present replaces the whole list, so
                        // the last such value wins. For example, existing [""] merged with
                        // ["a","b"] ends as ["b"].
                        if (!newVal.isEmpty() && !existingList.contains(newVal)) {
                           // replace entire existing list of values with this new value
                           existingList.clear();
                           existingList.add(newVal);
                        }
                     }
                  }
               }

               // update results if needed
               if (isListTopChanged) {
                  listTop.clear();
                  listTop.addAll(listTopMerged);
               }
            }
         } catch (Exception e) {
            // Any failure while filtering sets rc to -3, so lookup reports NL_STATUS_ERROR even
            // though results may be partly filtered.
            nameLookupResult.rc = -3;
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.servlet", "NameLookup$DominoNameLookupResultProvider", "filterResult", 517, 0, e);
            }
         }
      }

      /**
       * Generate uniqueness key used for detection of duplicate results.
       * Generated by concatenating together with no intervening "," the value lists of the 
       * nameLookupUniqueItems fields in order.
       * 
       * @param mapUser Single individual result return.
       * @return Generated unique key. 
       */
      private String generateUniquenessKey(Map<String,List<String>> mapUser)
      {
         final StringBuilder sb = new StringBuilder(64);

         if (null != mapUser && null != nameLookupUniqueItemsResponse) {
            for (String key : nameLookupUniqueItemsResponse) {
               List<String> valList = mapUser.get(key);
               if (null != valList && !valList.isEmpty()) {
                  // the value list only contributes if it holds at least one non-empty item
                  for (int i = 0 ; i < valList.size() ; i++) {
                     String valListItem = valList.get(i);
                     if (!valListItem.isEmpty()) {
                        final String uniqueKey;
                        // This setting is read for every item, so a configuration change takes
                        // effect without rebuilding the provider.
                        if (Configuration.NTS_NAME_LOOKUP_UNIQUE_KEY_CASE_SENSITIVE.getBoolean()) {
                           uniqueKey = valList.toString();
                        } else {
                           uniqueKey = valList.toString().toLowerCase(Locale.ENGLISH);
                        }
                        sb.append(uniqueKey);
                        break;
                     }  
                  }  
               }  
            }  
         }  

         return sb.toString();
      }

      public List<String> getNameLookupEmailAddressItems() { return nameLookupEmailAddressItems; }

   }
   
   private static File nameLookupDir = null;
   private static ResultProvider resultProvider = null;
   private static Map<Object,Templates> xsltTemplates = null;

   // static class only
   private NameLookup()
   {
   }

   /**
    * Lazy setup uses xsltTemplates as its marker. It is not synchronized, so concurrent first
    * calls may each build a provider; the last assignment wins.
    */
   private static final void init()
   {
      if (null == xsltTemplates) {
         // default config, no custom provider
         init(null, null);
      }
   }

   /**
    * Passing null for either argument uses the default: the namelookup configuration directory, or
    * namelookupTemplate if that does not exist, and the Domino provider. Calling this again
    * replaces the provider and clears the template cache.
    */
   static final void init(String _nameLookupDirString, ResultProvider _resultProvider) {
      if (null != _nameLookupDirString) {
         // override of the default directory
         nameLookupDir = new File(_nameLookupDirString);
      } else {
         nameLookupDir = new File(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString(), "namelookup");
         if (!nameLookupDir.exists()) {
            nameLookupDir = new File(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString(), "namelookupTemplate");
         }
      }
      if (null != _resultProvider) {
         // override of the default provider
         resultProvider = _resultProvider;
      } else {
         resultProvider = new DominoNameLookupResultProvider();
      }
      xsltTemplates = new HashMap<Object,Templates>();
   }

   /**
    * Obtain the name lookup result in the specified output format XML.
    * 
    * @param sReq The servlet request
    * @param outputFormat The output format: HTML, ActiveSync, etc.
    * @param nameLookupResult The result of the name lookup
    * @return The output results in the specified format in XML.
    */
   private static final String getResultsXML(NTSServletRequestSerializable sReq,
            String outputFormat,
            DominoResultSet nameLookupResult)
   {
      final StringBuilder sbOutputXml = new StringBuilder(1024);
      // The host path is passed through getSafeURLValue before it is put into the XML attributes.
      final String safeURI = DominoConfig.getSafeURLValue(sReq.hostPath);

      if (0 == nameLookupResult.rc) {
         if (Configuration.NTS_DEBUG_NAME_LOOKUP_DUMP_RESULTS.getBoolean()) {
            nameLookupResult.dumpResults();
         }

         // Check for outputFormats that need special processing.
         final boolean bVCardEscape = VCARD_OUTPUT_FORMAT.equalsIgnoreCase(outputFormat);
         final boolean bEncodeNonInternetAddress = ACTIVE_SYNC_OUTPUT_FORMAT.equalsIgnoreCase(outputFormat)
                  && Configuration.NTS_ADDRESSCACHE_ENCODING_ENABLED_AS.getBoolean();

         // Only the first query-string entry of the results is rendered. Each lookup passes a
         // single name, so at most one entry is expected.
         final Iterator<Map.Entry<String,List<Map<String,List<String>>>>> iter1 = nameLookupResult.results.entrySet().iterator();
         final Map.Entry<String, List<Map<String, List<String>>>> entry = iter1.next();
         final List<Map<String, List<String>>> resultsForQueryString = entry.getValue();
         final List<String> listEmailAddressItems = resultProvider.getNameLookupEmailAddressItems();
         // recordCount keeps the size before truncation. lookup compares it with the maximum to
         // report NL_STATUS_RESULTS_TRUNCATED.
         nameLookupResult.recordCount = resultsForQueryString.size(); // capture for return from this method

         sbOutputXml.append("<NameLookupResults rc=\"");
         sbOutputXml.append(nameLookupResult.rc);
         sbOutputXml.append("\" count=\"");
         sbOutputXml.append(resultsForQueryString.size());
         sbOutputXml.append("\" uriBase=\"");
         sbOutputXml.append(safeURI);
         sbOutputXml.append("\" uriWithAction=\"");
         sbOutputXml.append(safeURI);
         sbOutputXml.append('?');
         sbOutputXml.append("action");
         sbOutputXml.append('=');
         sbOutputXml.append("nameLookup");
         sbOutputXml.append("\">");

         // write individual results
         int currentRecordCount = 0;
         for (Map<String, List<String>> individualResult : resultsForQueryString) {
            currentRecordCount++;

            // Results past the configured maximum are left out of the XML. The count attribute
            // above still shows the full number.
            if (currentRecordCount > Configuration.NTS_NAME_LOOKUP_MAX_RECORDS.getInt()) {
               // too many records were returned, so stop processing them
               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.servlet", "NameLookup", "getResultsXML", 674, 0,
                                   "Maximum records allowed processed (" + Configuration.NTS_NAME_LOOKUP_MAX_RECORDS.getInt() + ")");
               }
               break;
            }

            // special processing if this is a group result as in many ways this is the antithesis of a normal, person result
            List<String> entryList = individualResult.get("Type");
            if (null != entryList && !entryList.isEmpty()) {
               if ("group".equalsIgnoreCase(entryList.get(0))) {
                  final List<String> listListName = individualResult.get("ListName");
                  // Copied before normalizing because listListName is changed in place and later
                  // stored as LastName.
                  final List<String> listListNameOriginal = new ArrayList<String>(); // preserve original before we potentially modify listListName
                  listListNameOriginal.addAll(listListName);
                  for (int k = 0 ; k < listListName.size() ; ++k) {
                     // normalize each list name
                     final String ln = listListName.get(k);
                     if (null != ln && !ln.isEmpty()) {
                        final String lnNormalized = StringUtil.normalizeCanonicalAddress(ln);
                        if (!ln.equals(lnNormalized)) {
                           listListName.set(k, lnNormalized);
                        }
                     }
                  }
                  individualResult.put("LastName", listListName);
                  entryList = individualResult.get("InternetAddress");
                  if (null == entryList
                           || entryList.isEmpty()
                           || (1 == entryList.size() && "".equals(entryList.get(0)))) {
                     individualResult.put("InternetAddress", listListNameOriginal);
                  }
               } else {
                  // Move the first Domino canonical address in FullName to the front of the list.
                  List<String> listFullName = individualResult.get("FullName");
                  if (null != listFullName && !listFullName.isEmpty()) {
                     for (int i = 0 ; i < listFullName.size() ; ++i) {
                        String val = listFullName.get(i);
                        if (null != val && !val.isEmpty() && AddressCacheManager.isDominoCanonicalAddress(val)) {
                           // Now make sure it is first in the list, if not the first already.
                           if (0 == i) {
                              break; // already first, no rearranging needed
                           }
                           listFullName.remove(i);
                           listFullName.add(0, val);
                           break;
                        }  
                     }  
                  }

                  // for databases, use the normalized FullName values as LastName
                  if ("database".equalsIgnoreCase(entryList.get(0))) {
                     entryList = individualResult.get("Form");
                     if (null != entryList && "Resource".equalsIgnoreCase(entryList.get(0))) {
                        continue; // don't include resources at all
                     }
                     List<String> listLastName = new ArrayList<String>();
                     // LastName is built from a copy, so normalizing it does not change FullName.
                     listLastName.addAll(listFullName); // copy FullName for LastName so don't have to parse
                     // normalize each list name
                     for (int k = 0 ; k < listLastName.size() ; ++k) {
                        final String ln = listLastName.get(k);
                        if (null != ln && !ln.isEmpty()) {
                           final String lnNormalized = StringUtil.normalizeCanonicalAddress(ln);
                           if (!ln.equals(lnNormalized)) {
                              listLastName.set(k, lnNormalized);
                           }
                        }
                     }
                     individualResult.put("LastName", listLastName); // list overwrites if LastName existed
                  }

                  // find first InternetAddress in the full name and make that the only InternetAddress
                  entryList = individualResult.get("InternetAddress");
                  if (null == entryList
                           || entryList.isEmpty()
                           || (1 == entryList.size() && "".equals(entryList.get(0)))) {
                     boolean isInternetAddressFoundInFullName = false;
                     if (null != listFullName && !listFullName.isEmpty()) {

                        for (String val : listFullName) {
                           if (null != val && !val.isEmpty() && AddressCacheManager.isInternetAddress(val)) {
                              final List<String> iaList = new ArrayList<String>();
                              iaList.add(AddressCacheManager.encodeInternetAddressForIDN(val, false));
                              individualResult.put("InternetAddress", iaList);
                              isInternetAddressFoundInFullName = true;
                              break;
                           }
                        }
                     }
                     if (!isInternetAddressFoundInFullName) {
                        // copy full name array list to Internet address if Internet address doesn't exist or is empty
                        individualResult.put("InternetAddress", listFullName);
                     }
                  }
               }
            }

            // add the result beginning element
            sbOutputXml.append("<Result>");
            // write the individual result attributes
            for (Map.Entry<String, List<String>> itemEntry : individualResult.entrySet()) {
               // items containing $ are not exposed in the output
               final String itemName = itemEntry.getKey();
               // Item names containing $ are kept internal and never written as elements.
               if (itemName.contains("$")) {
                  continue;
               }
               final List<String> itemValue = itemEntry.getValue();
               for (String value : itemValue) {
                  // check if we need to post-process this entry before output
                  if (listEmailAddressItems.contains(itemName)) {
                     if (bEncodeNonInternetAddress) {
                        // encode non-Internet addresses as such and
                        // as well escape any reserved IDN characters present so that they
                        // do not interfere with the IDN encoding used here
                        value = AddressCacheManager.encodeILNTMailSubstitution(value, true, false);
                     }
                     // remove any display names that are still present
                     value = StringUtil.removeDisplayName(value);
                  }
                  if (bVCardEscape) {
                     value = Property.Encodings.quotedPrintableEncode(StringUtil.safeGetBytes(value, "UTF-8"));
                  }
                  // escape XML for risky characters
                  value = StringEscapeUtils.escapeXml(value);
                  // output complete element
                  if (null != value && !value.isEmpty()) {
                     // only write valid results
                     sbOutputXml.append("<" + itemName + ">");
                     sbOutputXml.append(value);
                     sbOutputXml.append("</" + itemName + ">");
                  }
               }  
            }
            // add the result termination element
            sbOutputXml.append("</Result>");
         }
      } else {
         sbOutputXml.append("<NameLookupResults rc=\"");
         sbOutputXml.append(nameLookupResult.rc);
         sbOutputXml.append("\" uriBase=\"");
         sbOutputXml.append(safeURI);
         sbOutputXml.append("\" uriWithAction=\"");
         sbOutputXml.append(safeURI);
         sbOutputXml.append('?');
         sbOutputXml.append("action");
         sbOutputXml.append('=');
         sbOutputXml.append("nameLookup");
         sbOutputXml.append("\">");
      }

      sbOutputXml.append("</NameLookupResults>");

      final String resultStr = sbOutputXml.toString();
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLexiting("com.pelrara.sync.servlet",
                           "NameLookup",
                           "getResultsXML",
                           897,
                           0,
                           sReq.nameLookupQuery,
                           outputFormat,
                           resultStr);
      }
      return resultStr;
   }

   /**
    * Transforms the name lookup result per the specified stylesheet.
    * 
    * @param xml The input XML.
    * @param templates The compiled XSLT templates.
    * @return The transformed result as a string.
    */
   private static final String getResultsXSLT(String xml, Templates templates)
   {
      String formattedResults = null;

      // Returns null when there are no templates or the transform fails; lookup passes that null
      // on to the caller.
      if (null != templates) {
         try {
            final Transformer transformer = templates.newTransformer();
            final StringWriter stringWriter = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(stringWriter));
            formattedResults = stringWriter.toString();
         } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.servlet", "NameLookup", "getResultsXSLT", 916, 0,
                               "Exception trying to tranform " + xml, e);
            }
         }
      }

      return formattedResults;
   }

   private static final Templates getTemplates(File xsltFile)
   {
      Templates templates = null;

      if (null != xsltFile) {
         try {
            final Source xsltSource = new StreamSource(xsltFile);
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            templates = transformerFactory.newTemplates(xsltSource);
         } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.servlet", "NameLookup", "getTemplates", 937, 0,
                               "Exception trying to get templates from file " + xsltFile, e);
            }
         }
      }

      return templates;
   }

   private static final Templates getTemplates(String outputFormat, Locale locale)
   {
      // Cache key is the uppercased format plus the locale, e.g. "HTML:fr_CA". A null format or
      // locale shows up as "null" in the key.
      final String _outputFormat = null == outputFormat ? null : outputFormat.toUpperCase(Locale.ENGLISH);
      // language and country/region defined in passed locale
      final String key = _outputFormat + ':' + locale;

      Templates templates = null;

      // The shared template cache is locked while looking up and compiling, so each key is
      // compiled by one thread at a time.
      synchronized (xsltTemplates) {
         templates = xsltTemplates.get(key);

         if (null == templates) {
            // file pattern is 
            //   nameLookup-<output format>-<language>-<region>.xslt
            // match more specific input to less specific.
            File xsltFile = null;

            if (null != locale) {
               final String country = locale.getCountry();
               final String language = locale.getLanguage();

               if (!country.isEmpty()) {
                  xsltFile = new File(nameLookupDir, "nameLookup-" + _outputFormat +
                                      "-" + language + '-' + country + ".xslt");
               }
               if (null == xsltFile || !xsltFile.exists()) {
                  xsltFile = new File(nameLookupDir, "nameLookup-" + _outputFormat +
                                      "-" + language + ".xslt");
               }
            }
            if (null == xsltFile || !xsltFile.exists()) {
               xsltFile = new File(nameLookupDir, "nameLookup-" + _outputFormat +
                                   "-en.xslt"); // use English as default
            }
            if (!xsltFile.exists()) {
               xsltFile = new File(nameLookupDir, "nameLookup-" + _outputFormat +
                                   ".xslt"); // just the format file itself
            }

            // When no file is found nothing is cached, so the search is repeated on every request
            // and the output is null.
            if (!xsltFile.exists()) {
               if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.servlet", "NameLookup", "getTemplates", 993, 0,
                                  "Failed to find XSLT file for outputFormat: " + _outputFormat + ", locale: " + locale);
               }
            } else {
               templates = getTemplates(xsltFile);

               // A template that failed to compile is cached as null, so compilation is retried on
               // the next request.
               xsltTemplates.put(key, templates);
            }
         }
      }  

      return templates;
   }

   /**
    * Perform a name lookup and return results in specified format.
    * 
    * @param sReq The servlet request, its nameLookupQuery specifies the lookup query
    * @param sRes The servlet response, may be null
    * @param outputFormat The output format: HTML, ActiveSync, etc.
    * @param locale Locale - optional, may be null
    * @param rangeMin First to return in results (0 or more)
    * @param rangeMax Last to return in results (Integer.MAX_VALUE return all) 
    * @return The output results in the specified format.
    */
   public static final String lookup(NTSServletRequestSerializable sReq,
            NTSServletResponseSerializable sRes,
            String outputFormat,
            Locale locale,
            int rangeMin,
            int rangeMax)
   {
      init();

      final Query query = new Query();
      // The ActiveSync query is used as received; other formats have HTML entities unescaped
      // first, so "&amp;" searches for "&".
      if (ACTIVE_SYNC_OUTPUT_FORMAT.equalsIgnoreCase(outputFormat)) {
         query.queryString = sReq.nameLookupQuery;
      } else {
         // unescape so have same expectations on input and output that unescaped values not needed/allowed
         query.queryString = StringEscapeUtils.unescapeHtml(sReq.nameLookupQuery);
      }
      query.rangeMin = rangeMin;
      query.rangeMax = rangeMax;

      final DominoResultSet nameLookupResult = resultProvider.getResult(query);
      // Filtering must run before the XML is built, because it removes and merges entries in place
      // and can set rc to -3.
      resultProvider.filterResult(nameLookupResult);

      final String xml = getResultsXML(sReq, outputFormat, nameLookupResult);

      final Templates templates = getTemplates(outputFormat, locale);
      final String output = getResultsXSLT(xml, templates);

      if (sRes != null) {
         // Indicate via special response header whether we could not fully
         // execute the query. i.e. either there was a too many (names) condition
         // or the results had to be truncated before being returned to the client.
         final int nlstatus;
         // Domino codes 817 and 853 are reported as too many names. A zero rc is OK or truncated,
         // depending on the unfiltered-for-limit record count; any other code is an error.
         switch (nameLookupResult.rc) {
            case 817:
            case 853:
               nlstatus = NL_STATUS_TOO_MANY_NAMES;
               break;

            case 0:
               if (nameLookupResult.recordCount > Configuration.NTS_NAME_LOOKUP_MAX_RECORDS.getInt()) {
                  nlstatus = NL_STATUS_RESULTS_TRUNCATED;
               } else {
                  nlstatus = NL_STATUS_RESULTS_OK;
               }
               break;

            default:
               nlstatus = NL_STATUS_ERROR;
               break;
         }
         if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet",
                     "NameLookup",
                     "lookup",
                     1056,
                     0,
                     "Domino NameLookup status = " + nameLookupResult.rc + ", " + HTTP_HEADER_LOOKUP_STATUS + " set to " + statusString(nlstatus) + '(' + nlstatus + ')');
         }
         // The header is only set when a response is given, so lookupAS and lookupHTML never set
         // it.
         sRes.setHeader(HTTP_HEADER_LOOKUP_STATUS, String.valueOf(nlstatus));
      }

      return output;
   }

   private static String statusString(int status)
   {
      String str;

      switch (status) {
         case NL_STATUS_ERROR:
            str = "NL_STATUS_ERROR";
            break;

         case NL_STATUS_RESULTS_OK:
            str = "NL_STATUS_RESULTS_OK";
            break;

         case NL_STATUS_RESULTS_TRUNCATED:
            str = "NL_STATUS_RESULTS_TRUNCATED";
            break;

         case NL_STATUS_TOO_MANY_NAMES:
            str = "NL_STATUS_TOO_MANY_NAMES";
            break;

         default:
            str = String.valueOf(status);
            break;
      }  

      return str;
   }

   /**
    * Numeric text is mapped to a status name, e.g. "2" gives NL_STATUS_RESULTS_TRUNCATED. Unknown
    * numbers are echoed back, and text that does not parse is returned unchanged.
    */
   public static String statusString(String status)
   {
      try {
         return statusString(Integer.parseInt(status));
      } catch (Exception e) {
         return status; // just return string as is if unknown
      }  
   }  

   /**
    * Perform a name lookup and return results in format set at request time.
    * 
    * @param sReq The servlet request, its nameLookupQuery specifies the lookup query
    * @param sRes The servlet response, may be null
    * @return The output results formatted per the request.
    */
   public static final String lookup(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes)
   {
      // locale taken from the user's locale on the request
      return lookup(sReq, sRes, sReq.nameLookupFormat, sReq.userLocale, 0, Integer.MAX_VALUE);
   }

   /**
    * Perform name lookup and return results in ActiveSync XML output format with specified
    * range of results.
    * 
    * @param sReq The servlet request, its nameLookupQuery specifies the lookup query
    * @param rangeMin First to return in results (0 or more)
    * @param rangeMax Last to return in results (Integer.MAX_VALUE return all)
    * @return The name lookup results in ActiveSync XML format.
    */
   public static final String lookupAS(NTSServletRequestSerializable sReq, int rangeMin, int rangeMax)
   {
      // locale taken from the user's locale on the request
      return lookup(sReq, null, ACTIVE_SYNC_OUTPUT_FORMAT, sReq.userLocale, rangeMin, rangeMax);
   }

   /**
    * Perform name lookup and return results in HTML output format.
    * 
    * @param sReq The servlet request, its nameLookupQuery specifies the lookup query
    * @return The name lookup results in HTML format.
    */
   public static final String lookupHTML(NTSServletRequestSerializable sReq)
   {
      // locale taken from the user's locale on the request
      return lookup(sReq, null, HTML_OUTPUT_FORMAT, sReq.userLocale, 0, Integer.MAX_VALUE);
   }

   /**
    * Perform a complete name lookup and dump the results to the given stream.
    * 
    * @param lookupQuery Query to look up.
    * @param ps Output stream for the dumped results.
    */
   public static final void lookupTellCommand(String lookupQuery, PrintStream ps)
   {
      // The console path runs lookup and filtering but skips XML, the record limit and XSLT, so it
      // shows every filtered result.
      init();

      final Query query = new Query();
      query.queryString = lookupQuery;
      query.rangeMin = 0;
      query.rangeMax = Integer.MAX_VALUE; // intentionally get all results (up to maximum)

      final DominoResultSet nameLookupResult = resultProvider.getResult(query);
      resultProvider.filterResult(nameLookupResult);
      nameLookupResult.dumpResultsToString(ps);
   }

}
