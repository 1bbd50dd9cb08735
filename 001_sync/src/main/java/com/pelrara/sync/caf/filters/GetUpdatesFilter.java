/*
 * Filters each chunk of backend sync objects against the query's information type and tallies the
 * matching create, update and delete actions in the session statistics. Next first applies an
 * optional debug delay for users picked by a configured pattern. It then pulls chunks from the
 * source and packs the kept entries to the front of the same array. It keeps pulling while a whole
 * chunk is dropped, so it returns zero only at end of input.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.CAFSessionManager;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;

import java.util.regex.Pattern;

/**
 * Filter that drops objects whose information type doesn't match the query
 * and counts the actions coming from the Content Manager.
 */

public final class GetUpdatesFilter extends AbstractGetFilter {

	public GetUpdatesFilter(IEnumObject psrc, GetFilterInfo gfi) {
		super(psrc, gfi);
	}

	
	/**
	* @param chunk a chunk of data to add to
	* @return the number of objects in the chunk. Returns zero (0) at EOF
	*/
	@Override
	public int Next(Object[] chunk) throws CAFException {
		int count =0;
		// j is the write position for kept entries; after a pass it is the number of entries
		// packed to the front of chunk.
		int j = 0;


		
        // The session supplies the user id for the delay pattern and the statistics counters for
        // matched items.
        CAFSession pBag = CAFSessionManager.getInstance().getSession(_getFilterInfo.getCafSessionToken());
        
        String userId;
        // The delay only applies when both the time is positive and the user pattern setting is
        // non-empty.
        long testDelay = Configuration.NTS_DEBUG_DELAY_GETUPDATESFILTER_TIME.getLong();
        if (testDelay > 0 && !"".equals(Configuration.NTS_DEBUG_DELAY_GETUPDATESFILTER_USER_ID_REGEX.getString())) {
            
            Pattern userIdRegExPattern = ConfigurationPatternCache.getInstance()
               .getPattern(Configuration.NTS_DEBUG_DELAY_GETUPDATESFILTER_USER_ID_REGEX, true);
            
            if (null != userIdRegExPattern && !"".equals(userIdRegExPattern.pattern())) {

                userId = pBag.getUserId();
                // find() matches anywhere in the id, so the pattern "abc" also delays a user
                // "xabcx".
                if (userIdRegExPattern.matcher(userId).find()) {
                    // debug delay for matching users
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.caf.filters",
                           "GetUpdatesFilter", "Next", 61, 0,
                           "Sleeping for " + testDelay + "ms based on " +
                           Configuration.NTS_DEBUG_DELAY_GETUPDATESFILTER_TIME.getNotesIniName() +
                           " for session " + _getFilterInfo.getCafSessionToken() +
                           " for user " + userId + "...");
                    }

                    // An interrupt ends the sleep early and is only logged, so processing
                    // continues normally.
                    try {
                        Thread.sleep(testDelay);
                    } catch (InterruptedException e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.caf.filters",
                               "GetUpdatesFilter", "Next", 71, 0, e);
                        }
                    } finally {
                        // in finally so it gets done if run to completion also
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.caf.filters",
                               "GetUpdatesFilter", "Next", 75, 0,
                               "Finished sleeping " + testDelay + "ms based on " +
                               Configuration.NTS_DEBUG_DELAY_GETUPDATESFILTER_TIME.getNotesIniName() +
                               " for session " + _getFilterInfo.getCafSessionToken() +
                               " for user " + userId + ".");
                        }
                    }
                }
            }
        }
        
        
		// Source entries are overwritten in place, and kept ones are shifted left over dropped
		// ones.
		do {
			count = _source.Next(chunk);
			if (count <= 0) {
				break;
			}
			j=0;
			for (int i=0; i < count ; i++) {
				if (chunk[i] instanceof SyncObj) {
					SyncObj pItem = (SyncObj)chunk[i];
					// Items are only checked when the query has a nonzero information type and the
					// item's URI is a MappedURI; any other item passes through uncounted.
					if (_getFilterInfo.getDatabaseURI().getInformationType() != 0 && pItem != null 
                            &&  pItem.getDatabaseURI() instanceof MappedURI) {
						if (pItem.getInformationType() != _getFilterInfo.getDatabaseURI().getInformationType()) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.caf.filters",
									   "GetUpdatesFilter", "Next", 113, 0, 
									   "The following SyncObj was filtered because its INFOTYPE " +
									   "does not match the query("+
									   _getFilterInfo.getDatabaseURI().getInformationType() + ") :" + pItem);
							}
							// A mismatched item is dropped only for an email query; for other
							// query types it is kept but not counted in the statistics.
							if (ActionConstants.FIELD_TYPE_EMAIL_ID  == _getFilterInfo.getDatabaseURI().getInformationType()) {
								pItem = null;
							}
				           } else {
                            short statsAction;
                            // Unknown action types are counted as updates.
                            switch (pItem.getActionType()) {
                                case IActionTypes.ACTIONTYPE_CREATE:
                                    statsAction = ActionConstants.ACTION_INSERT_RECORD;
                                    break;
                                case IActionTypes.ACTIONTYPE_UPDATE:
                                    statsAction = ActionConstants.ACTION_UPDATE_RECORD;
                                    break;
                                case IActionTypes.ACTIONTYPE_DELETE:
                                    statsAction = ActionConstants.ACTION_DELETE_RECORD;
                                    break;
                                default:
                                    statsAction =  ActionConstants.ACTION_UPDATE_RECORD;
                                    break;
                            }
                            pBag.stats.incrementAction(statsAction,
                                        ActionConversion.newToOldType(pItem.getInformationType()),
                                        false);
                    }
					}
					if (pItem != null) {
						chunk[j] = pItem;
						j++;
					} else {
						// j does not advance, so the next kept item overwrites this null. For
						// example, with [a, dropped, c] the array becomes [a, c, c] and 2 is
						// returned; entries past j keep stale source values.
						chunk[j]=null;
				}
				}  else {
					// Entries that are not SyncObj, including null entries, are copied and counted
					// unchanged.
					chunk[j] = chunk[i];
					j++;
				}
			}

			if ((j == 0) && (count <= 0)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.caf.filters",
								"GetUpdatesFilter", "Next", 167, 0, count);
				}
				return count;
			}
		} while (j == 0);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf.filters",
						"GetUpdatesFilter", "Next", 174, 0, j);
		}
		return j;
	}
}  // class GetUpdatesFilter
