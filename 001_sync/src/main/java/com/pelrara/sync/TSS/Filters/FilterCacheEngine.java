package com.pelrara.sync.TSS.Filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TaskView;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.DateUtil;
import com.pelrara.sync.TSS.Util.TSSRepeatInfo;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.queries.SelectFullGudRecords;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SessionInfo;

import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class FilterCacheEngine {

	public static final int LT_EQ_OP = 2;
	public static final int GT_EQ_OP = 3;
	public static final int LT_OP = 4;
	public static final int GT_OP = 5;
	public static final int EQ_OP = 6;
	public static final int NOT_EQ_OP = 7;
	public static final int AND_OP = 8;
	public static final int OR_OP = 9;

	private static final char DATE_HEADER_VERSION = '0';
	private static final char NORMAL_HEADER_VERSION = '1';

	public static final int HEADER_LENGTH = 7;
	private FilterCacheEngine() {
	}

	private static int getOpID(String exprOp) {

		// "==" and "=" both map to EQ_OP because only the first character is checked.
		// Two-character operators are tested before the single "<" and ">" forms so "<=" is not
		// read as "<".
		if( exprOp.charAt(0)=='=') {
			return EQ_OP;
		} else if( "!=".equals(exprOp)) {
			return NOT_EQ_OP;
		} else if( "<=".equals(exprOp)) {
			return LT_EQ_OP;
		} else if( ">=".equals(exprOp)) {
			return GT_EQ_OP;
		} else if( exprOp.charAt(0)=='<') {
			return LT_OP;
		} else if( exprOp.charAt(0)=='>') {
			return GT_OP;
		}

		// An unknown operator is logged and treated as equality rather than failing the filter.
		if( XLog.isLoggable( XLog.SEVERE)) {
			XLog.zIMPLerror( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
							 "getOpID", 88, 0, "unexpected exprOp="+exprOp);
		}
		return EQ_OP;

	}
	private static FilterParser getFilterParser( String filterString) {
		StringReader sr  = new StringReader( filterString);
		return new FilterParser( sr);
	}
	/**
	 * True when this node or any descendant is relative; the whole tree is walked with no early
	 * exit.
	 */
	private static boolean isRelativeNode( FilterNode fn) {

		if( fn.isRelative()) {
			return true;
		}

		boolean value = false;
		for(int i=0; i<fn.jjtGetNumChildren(); i++) {
			FilterNode n = fn.jjtGetChild( i);
			if( n!=null) {
				value |= isRelativeNode( n);
			}
		}

		return value;
	}

	/**
	 * Returns true if the filter is a relative filter AKA a next or last filter
	 */
	public static boolean isRelativeFilter(  FilterNode node) {

		if( node==null) {
			return false;
		}

		return isRelativeNode( node);
	}

	/**
	 * Generates the stored filter form: the date header version, the current date (yyMMdd)
	 * and then the filter itself.
	 *
	 * @param newFilter Filter contents
	 * @param localTimeZoneCalendar Local timezone
	 */
	public static String generateOldFilterString( String newFilter, Calendar localTimeZoneCalendar) {

		// The stored date is in the caller's local zone so that isFilterChanged compares it with a
		// date formatted the same way.
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
		formatter.setTimeZone( localTimeZoneCalendar.getTimeZone());
		formatter.setCalendar( localTimeZoneCalendar);

		String dateString = formatter.format( new Date());

		if( XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
							  "generateOldFilterString", 165, 0, "dateString="+dateString+
							  ";localTimeZoneCalendar="+localTimeZoneCalendar);
		}

		return DATE_HEADER_VERSION+dateString+newFilter;

	}
	/**
	 * Takes a filter that potentially contains a date in it like version 0 and returns just the date
	 *
	 * @param filter filter date
	 */
	public static String getFilterDate( String filter) {

		String filterDate = "";
		if( filter!=null) {
			// The dated form is the version character followed by yyMMdd, so the 7-character
			// HEADER_LENGTH covers both.
			if( filter.length()>=HEADER_LENGTH) {
				if( filter.charAt(0)==DATE_HEADER_VERSION) {
					filterDate = filter.substring( 1, HEADER_LENGTH);
				}
			}
		}

		return filterDate;
	}
	/**
	 * Takes a filter and returns it in a pure filter form.  This means if we have a version 0
	 * form that is YYMMDDfilter string we will return filter string.  If we have an old version
	 * form then we just return the filter.
	 *
	 * @param filter filter form to convert
	 */
	public static String getFilterString( String filter) {

		if( filter==null) {
			return null;
		}

		String filterString = filter;
		// The dated form drops the version and date. The "1" form drops only the version. Any
		// other text is returned as is, so a filter that itself starts with "0" or "1" would be
		// misread.
		if( filter.length()>=HEADER_LENGTH && filter.charAt(0)==DATE_HEADER_VERSION) {
			filterString = filter.substring( HEADER_LENGTH);
		} else if( filter.length()>0 && filter.charAt(0)==NORMAL_HEADER_VERSION) {
			filterString = filter.substring(1);
		}

		return filterString;
	}
	/**
	 * Returns true of the filter is changed between old filter form to new filter form.
	 *
	 * @param newFilter The new filter to test in pure text form.  Not with a version on it.
	 * @param oldFilter The old filter to test against.  We should have at least the version prefix
	 *					on it.
	 */
	public static boolean isFilterChanged( String newFilter, String oldFilter) {

		// Without a dated header the filter is treated as never run, so the result is true even
		// when both strings match. That check also covers a null oldFilter, so the null branch
		// below is only reached with a dated header.
		String oldFilterDate = getFilterDate(oldFilter);
		if( oldFilterDate==null || oldFilterDate.isEmpty()) {
			if( XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								   "isFilterChanged", 228, 0, "true",
								   "old="+oldFilter, "filter processing has never been run");
			}

			return true;
		}

		if( oldFilter==null) {
			boolean rv = newFilter!=null;
			if( rv && XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								   "isFilterChanged", 237, 0, "true", "old=null", "new="+newFilter);
			}

			return rv;
		}
		if( newFilter==null) {
			if( XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								   "isFilterChanged", 245, 0, "true", "old="+oldFilter, "new=null");
			}

			return true;
		}

		String oldFilterString = getFilterString(oldFilter);
		boolean rv = !newFilter.equals(oldFilterString);
		if( rv && XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
							   "isFilterChanged", 253, 0, "true", "old="+oldFilter,
							   "oldFilterString="+oldFilterString, "new="+newFilter);
		}

		return rv;
	}
	/**
	 * Returns true of the filter is changed between old filter form to new filter form.  If the
	 * filter is a relative filter then the current date will be used to see if we need to re-run
	 * the filter because it's date is now out of bounds.
	 *
	 * @param newFilter The new filter to test in pure text form.  Not with a version on it.
	 * @param newFilterNode The parsed node for newFilter which can be null if newFilter=null.
	 * @param oldFilter The old filter to test against.  We should have at least the version prefix
	 *					on it.
	 * @param localTimeZoneCalendar Local offset calendar used to calculate the current data.
	 * @param infoType The scaid for the filter.  Only events are checked for relative changes.
	 */
	public static boolean isFilterChanged( String newFilter, FilterNode newFilterNode,
										   String oldFilter, Calendar localTimeZoneCalendar,
										   int infoType, SessionInfo sessionInfo) {

		String oldFilterDate = getFilterDate(oldFilter);
		if( oldFilterDate==null || oldFilterDate.isEmpty()) {
			if( XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								   "isFilterChanged", 280, 0, "true", "old="+oldFilter,
								   "filter processing has never been run");
			}

			return true;
		}

		if( oldFilter==null) {
			boolean rv = newFilter!=null;
			if( rv && XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								   "isFilterChanged", 289, 0, "true", "old=null", "new="+newFilter);
			}

			return rv;
		}
		if( newFilter==null) {
			if( XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								   "isFilterChanged", 297, 0, "true", "old="+oldFilter, "new=null");
			}

			return true;
		}

		String oldFilterString = getFilterString(oldFilter);
		if( !newFilter.equals(oldFilterString)) {
			if( XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								   "isFilterChanged", 304, 0, "true", "old="+oldFilter,
								   "oldFilterString="+oldFilterString, "new="+newFilter);
			}

			return true;
		}

		//Only event filters are checked for relative date changes
		if( ActionConstants.FIELD_TYPE_EVENT_ID!=infoType) {
			return false;
		}

		Bounds bds = getBoundsForFilter( newFilterNode, localTimeZoneCalendar, sessionInfo);
		// An open-ended upper bound never becomes stale with time, so no rerun is needed.
		if( bds==null || 64060617599L==bds.endBoundGmt) {
			return false;
		}

		boolean isRelative = isRelativeFilter( newFilterNode);
		if( !isRelative) {
			return false;
		}

		// yyMMdd strings compare lexically in date order within one century, so a later day than
		// the stored header date means the relative window has moved.
		String nowDateString = getCurrentDateFormated( localTimeZoneCalendar);
		boolean rv = isRelative && nowDateString.compareTo( oldFilterDate)>0;
		if( rv && XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
							   "isFilterChanged", 333, 0, "true", "old="+oldFilter,
							   "oldFilterDate="+oldFilterDate, "new="+newFilter,
							   "nowDateString="+nowDateString);
		}

		return rv;

	}

	/**
	 * Returns the current date formatted as yyMMdd in the time zone of the given calendar.
	 *
	 * @param localTime The calendar to use to determine the current date
	 */
	public static String getCurrentDateFormated( Calendar localTime) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
		formatter.setTimeZone( localTime.getTimeZone());
		formatter.setCalendar( localTime);

		return formatter.format( new Date());

	}


	/**
	 * Parses the passed in filter string and returns the AST associated with it.
	 * Filter must be of the form <filterString>
	 *			<all other nodes>...
	 *		</filterString>
	 *
	 * @param s 		The filter string to parse.
	 */
	public static FilterNode parseFilter( String s) {

		if( s==null || s.length()==0) {
			return null;
		}

		FilterNode topNode = null;
		// The parser sees the text lowercased, which is why field and value comparisons in this
		// class use lowercase literals. The original-case text is what gets stored on the node.
		FilterParser genericFilterParser = getFilterParser(s.toLowerCase( Locale.ENGLISH));
		try {
			topNode = genericFilterParser.start();
			if( topNode==null) {
				return null;
			}
			StringBuilder sb = new StringBuilder(512);
			topNode.dump( sb, "");

			if( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								  "parseFilter", 382, 0, "Dump filter node: "+s+" is "+sb.toString());
			}

			topNode.setFilterString( s);
		} catch(Exception e) {
			if( XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								 "parseFilter", 387, 0, "couldn't parse s="+s+";", e);
			}
		}

		return topNode;
	}
	private static boolean booleanFilter( String exprValue, long value, int op) {

		if( XLog.isLoggable( XLog.FINEST)) {
			XLog.zIMPLentering( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								"booleanFilter", 407, 0, exprValue, value, op);
		}

		switch(op) {
		case EQ_OP:
			// Only the exact letters t/T and f/F are accepted. Any other value makes EQ false and
			// NOT_EQ true.
			if( ("t".equals(exprValue)||"T".equals( exprValue)) && value==1) {
				return true;
			}
			if( ("f".equals(exprValue)||"F".equals(exprValue)) && value==0) {
				return true;
			}
			return false;

		case NOT_EQ_OP:
			if( ("t".equals(exprValue)||"T".equals(exprValue)) && value==1) {
				return false;
			}
			if( ("f".equals(exprValue)||"F".equals(exprValue)) && value==0) {
				return false;
			}
			break;

		default:
			if( XLog.isLoggable( XLog.SEVERE)) {
				XLog.zIMPLerror( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								 "booleanFilter", 423, 0, "Unexpected op="+op);
			}
			return true;
		}

		return true;
	}
	private static boolean integerFilter( String exprValue, long l, int op) {

		// A non-numeric value throws NumberFormatException, which evaluateStrategicGenericFilter
		// catches and turns into null.
		long v = Long.parseLong(exprValue);
		switch(op) {
		case LT_EQ_OP:
			return l <= v;
		case GT_EQ_OP:
			return l >= v;
		case LT_OP:
			return l < v;
		case GT_OP:
			return l > v;
		case EQ_OP:
			return v==l;
		case NOT_EQ_OP:
			return v!=l;
		default:
			Assertion.always( "Unepxected op="+op);
			return true;
		}

	}
	private static EvaluateVal dateFilter( String exprValue, Date d, int op, Calendar cal) {

		TimeResponse respF = new TimeResponse();
		if( XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
							  "dateFilter", 480, 0, "date="+d.toString());
		}

		respF.setOperator( op);
		respF.setExprValue( exprValue);
		// The item date is the only occurrence; the result is computed from the windows around the
		// calendar's current time, or epoch 0 when no calendar is given.
		respF.addCloneOccurence( d);
		TimeZone tz = cal==null?null:cal.getTimeZone();
		setupStrategy( respF, tz);
		respF.constructWindows( tz);
		return new EvaluateVal( respF.calculateEvaluationFromWindows( cal==null?0L:cal.getTimeInMillis()));
	}
	/**
	 * Moves gcstart (and gcend if given) to the period described by a "last:N:period" or
	 * "next:N:period" expression, where period is day(s), week(s) or month(s).
	 */
	private static void calculatePeriod( String exprValue, GregorianCalendar gcstart,
										 GregorianCalendar gcend, boolean next) {

		// The text is expected as "last:N:period" or "next:N:period"; four characters are skipped
		// for the prefix, then digits are read after the first colon. For "last:3:weeks", dig is 3
		// and the period is WEEK_OF_YEAR.
		StringBuilder ds = new StringBuilder();
		String ts = exprValue.substring( 4).trim();
		// A value with no digit after the colon throws here or in parseInt below, and an empty
		// remainder throws StringIndexOutOfBounds.
		for( ts = ts.substring( ts.indexOf( ':')+1); Character.isDigit( ts.charAt( 0)); ts = ts.substring( 1)) {
			ds.append( ts.charAt( 0));
		}
		ts = ts.substring( ts.indexOf( ':')+1);
		String ps = ts;
		int dig = Integer.parseInt( ds.toString());
		int period;
		if( ps.startsWith( "day")) {
			period = Calendar.DAY_OF_YEAR;
		} else if( ps.startsWith( "week")) {
			period = Calendar.WEEK_OF_YEAR;
		} else if( ps.startsWith( "month")) {
			period = Calendar.MONTH;
		} else {
			Assertion.always( (next?"next":"last")+";digit="+dig+";period="+ps+": Unknown period");
			period = Calendar.DAY_OF_YEAR;
		}

		// With no end calendar only the start moves, by the full count, and is pushed to that
		// day's end.
		if( gcend==null) {
			gcstart.add( period, next?dig:-dig);
			DateUtil.getThisDayEnd( gcstart);
		} else {
			// With an end calendar the span is the Nth period from today, as RelativeStrategy
			// reads it. For "next:2:days" from the 10th, start and end are the 12th (00:00 to
			// 23:59); for "last:2:days" both are the 8th.
			gcend.add( period, next?dig:-dig+1);
			gcstart.add( period, next?dig-1:-dig);
			if( next) {
				gcstart.add( Calendar.DAY_OF_YEAR, 1);
			} else {
				gcend.add( Calendar.DAY_OF_YEAR, -1);
			}
			DateUtil.getThisDayStart( gcstart);
			DateUtil.getThisDayEnd( gcend);
		}
	}
	/**
	 * Start and end bounds (in GMT seconds) of a date filter together with the expression
	 * they were calculated from.
	 */
	public static final class Bounds {

		public final long startBoundGmt;
		public final long endBoundGmt;
		public final String exprValue;

		public Bounds( long startBoundGmt, long endBoundGmt, String exprValue) {
			this.startBoundGmt = startBoundGmt;
			this.endBoundGmt = endBoundGmt;
			this.exprValue = exprValue;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder( 128);
			if( 0==startBoundGmt) {
				sb.append( "Forever");
			} else {
				sb.append( new Date(startBoundGmt*1000).toString());
			}
			sb.append( '-');
			if( 64060617599L==endBoundGmt) {
				sb.append( "Forever");
			} else {
				sb.append( new Date(endBoundGmt*1000).toString());
			}

			sb.append( " based on ");
			sb.append( exprValue);

			return sb.toString();
		}

	};

	/**
	 * Returns the bounds that the given filter will potentially return a value for.
	 *
	 * @param node 		The FilterNode object to evaluate.
	 * @param cal		The calendar used to generate the times from.
	 * @param sessionInfo
	 *
	 * @return null if the main field is not a datefield.  Null should in general be interpreted
	 *		   as the filter not being searchable.
	 */
	public static Bounds getBoundsForFilter( FilterNode node, Calendar cal, final SessionInfo sessionInfo) {

		long startBoundGmt = -1;
		long endBoundGmt = -1;

		try {

			if( node==null) {
				if( XLog.isLoggable( XLog.FINEST)) {
					XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									   "getBoundsForFilter", 629, 0, "node is null");
				}

				return null;
			}

			// Descends through single-child wrapper nodes until the filterString node; a tree
			// without such a node ends in an exception that the catch below turns into null.
			while( !"filterString".equalsIgnoreCase( node.toString())) {
				node = node.jjtGetChild( 0);
			}

			// An AND narrows the range: the latest start and the earliest end across the children
			// that have date bounds. Children without bounds are ignored, not treated as empty.
			if( node.isCompoundAnd()) {

				StringBuilder sbExprValue = new StringBuilder( 128);

				for(int i=0; i<node.jjtGetNumChildren(); i++) {

					Bounds ret = getBoundsForFilter( node.jjtGetChild( i), cal, sessionInfo);
					if( ret==null) {
						if( XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
											  "getBoundsForFilter", 647, 0, "No bounds info");
						}
						continue;
					}

					if( sbExprValue.length()>0) {
						sbExprValue.append( "AND");
					}
					sbExprValue.append( ret.exprValue);

					// -1/-1 marks that no child has yielded bounds yet; real bounds are never both
					// -1 because a start is 0 or later.
					if( startBoundGmt==-1 && endBoundGmt==-1) {
						startBoundGmt = ret.startBoundGmt;
						endBoundGmt = ret.endBoundGmt;
					} else {
						if( ret.startBoundGmt>startBoundGmt) {
							startBoundGmt = ret.startBoundGmt;
						}
						if( ret.endBoundGmt<endBoundGmt) {
							endBoundGmt = ret.endBoundGmt;
						}
					}
				}

				if( startBoundGmt==-1 && endBoundGmt==-1) {
					if( XLog.isLoggable( XLog.FINEST)) {
						XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										   "getBoundsForFilter", 678, 0, "Both bounds are -1");
					}

					return null;
				}

				Bounds retBounds = new Bounds( startBoundGmt, endBoundGmt, sbExprValue.toString());
				if( XLog.isLoggable( XLog.FINEST)) {
					XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									   "getBoundsForFilter", 683, 0, retBounds);
				}

				return retBounds;

			}
			// An OR widens the range to the earliest start and latest end among the children with
			// bounds.
			if( node.isCompoundOr()) {

				StringBuilder sbExprValue = new StringBuilder( 128);

				for(int i=0; i<node.jjtGetNumChildren(); i++) {
					if( XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										  "getBoundsForFilter", 691, 0, "i="+i+"::"+
										  node.jjtGetChild( i).toString());
					}
					Bounds ret = getBoundsForFilter( node.jjtGetChild( i), cal, sessionInfo);
					if( ret==null) {
						if( XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
											  "getBoundsForFilter", 696, 0, "No bounds info");
						}

						continue;
					}

					if( sbExprValue.length()>0) {
						// The expression text joins OR children with "AND" as well; it is only
						// descriptive and is used in logging and toString.
						sbExprValue.append( "AND");
					}
					sbExprValue.append( ret.exprValue);

					if( startBoundGmt==-1 && endBoundGmt==-1) {
						startBoundGmt = ret.startBoundGmt;
						endBoundGmt = ret.endBoundGmt;
					} else {
						if( ret.startBoundGmt<startBoundGmt) {
							startBoundGmt = ret.startBoundGmt;
						}
						if( ret.endBoundGmt>endBoundGmt) {
							endBoundGmt = ret.endBoundGmt;
						}
					}
				}

				if( startBoundGmt==-1 && endBoundGmt==-1) {
					if( XLog.isLoggable( XLog.FINEST)) {
						XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										   "getBoundsForFilter", 727, 0, "Both bounds are -1");
					}

					return null;
				}

				Bounds retBounds = new Bounds( startBoundGmt, endBoundGmt, sbExprValue.toString());
				if( XLog.isLoggable( XLog.FINEST)) {
					XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									   "getBoundsForFilter", 732, 0, retBounds);
				}

				return retBounds;

			}

			// A leaf needs a field, an operator and a value as its first three children; anything
			// shorter has no date bounds.
			if( node.jjtGetNumChildren()<3) {
				if( XLog.isLoggable( XLog.FINEST)) {
					XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									   "getBoundsForFilter", 738, 0, "Node only has "+node.jjtGetNumChildren()+" children which is less than the required minimum of 3 children");
				}

				return null;
			}

			FilterNode firstChild = node.jjtGetChild( 0);
			String exprField = firstChild.getValue().trim();

			FilterNode secondChild = node.jjtGetChild( 1);
			String exprOp = secondChild.getValue().trim();
			int op = getOpID(exprOp);

			FilterNode thirdChild = node.jjtGetChild( 2);
			String exprValue = thirdChild.getValue().trim();


			// Only these date fields give bounds; all others return null and count as not
			// searchable.
			if( "startdate".equals( exprField) || "receiveddate".equals( exprField) || "duedate".equals( exprField) || "modtime".equals( exprField)) {
				Bounds retBounds = getBoundsHelper( exprValue, op, cal, sessionInfo);
				if( XLog.isLoggable( XLog.FINEST)) {
					XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									   "getBoundsForFilter", 755, 0, retBounds);
				}
				return retBounds;
			}

			if( XLog.isLoggable( XLog.FINEST)) {
				XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								   "getBoundsForFilter", 759, 0, "the node was not evaluated:"+
								   exprField);
			}

			return null;

		} catch (Exception e) {
			if( XLog.isLoggable( XLog.SEVERE)) {
				XLog.zIMPLerror( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								 "getBoundsForFilter", 764, 0, "evaluategeneric exception", e);
			}
		}

		if( XLog.isLoggable( XLog.SEVERE)) {
			XLog.zIMPLerror( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
							 "getBoundsForFilter", 767, 0, "Never should reach this point", new Exception( "check the caller"));
		}
		return null;
	}
	/**
	 * Never returns null.
	 */
	private static Bounds getBoundsHelper( String exprValue, int op, Calendar cal, final SessionInfo sessionInfo) {

		GregorianCalendar gc = (GregorianCalendar)cal.clone();
		// The device filter time offset for the user is in seconds and shifts the whole reference
		// time before any period boundary is computed.
		gc.setTimeInMillis( gc.getTimeInMillis()+(null!=sessionInfo?sessionInfo.getDeviceFilterTimeOffsetForUser()*1000L:0L));
		long startBoundGmt, endBoundGmt;

		// Each branch below maps an operator to a [start, end) range in GMT seconds. 0 means no
		// lower bound and 64060617599 means no upper bound; "+1" turns an inclusive day or period
		// end into an exclusive bound.
		if( exprValue.startsWith( "last") || exprValue.startsWith( "next")) {
			GregorianCalendar gcend = (GregorianCalendar)gc.clone();

			// gc becomes the start of the relative period and gcend its end; for "last" both lie
			// in the past, for "next" in the future.
			calculatePeriod( exprValue, gc, gcend, exprValue.startsWith( "next"));
			switch( op) {
				case LT_EQ_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisDayEnd( gcend).getTime()/1000+1;
					break;
				case GT_EQ_OP:
					startBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case LT_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					break;
				case GT_OP:
					startBoundGmt = DateUtil.getThisDayEnd( gcend).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case EQ_OP:
				// NOT_EQ_OP shares the EQ range; callers receive the period itself and apply the
				// negation elsewhere.
				case NOT_EQ_OP:
					startBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					endBoundGmt = DateUtil.getThisDayEnd( gcend).getTime()/1000+1;
					break;
				// An unknown operator yields a 0..0 range, which matches no item.
				default:
					Assertion.always( "Unexpected op="+op);
					startBoundGmt = 0;
					endBoundGmt = 0;
					break;
			}
		} else if( "today".equals( exprValue)) {
			switch( op) {
				case LT_EQ_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisDayEnd( gc).getTime()/1000+1;
					break;
				case GT_EQ_OP:
					startBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case LT_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					break;
				case GT_OP:
					startBoundGmt = DateUtil.getThisDayEnd( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case EQ_OP:
				case NOT_EQ_OP:
					startBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					endBoundGmt = DateUtil.getThisDayEnd( gc).getTime()/1000+1;
					break;
				default:
					Assertion.always( "Unexpected op="+op);
					startBoundGmt = 0;
					endBoundGmt = 0;
					break;
			}
		} else if( "thisyear".equals( exprValue)) {
			switch( op) {
				case LT_EQ_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisYearEnd( gc).getTime()/1000+1;
					break;
				case GT_EQ_OP:
					startBoundGmt = DateUtil.getThisYearStart( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case LT_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisYearStart( gc).getTime()/1000;
					break;
				case GT_OP:
					startBoundGmt = DateUtil.getThisYearEnd( gc).getTime()/1000+1;
					endBoundGmt = 64060617599L;
					break;
				case EQ_OP:
				case NOT_EQ_OP:
					startBoundGmt = DateUtil.getThisYearStart( gc).getTime()/1000;
					endBoundGmt = DateUtil.getThisYearEnd( gc).getTime()/1000+1;
					break;
				default:
					Assertion.always( "Unexpected op="+op);
					startBoundGmt = 0;
					endBoundGmt = 0;
					break;
			}
		} else if( "thismonth".equals( exprValue)) {
			switch( op) {
				case LT_EQ_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisMonthEnd( gc).getTime()/1000+1;
					break;
				case GT_EQ_OP:
					startBoundGmt = DateUtil.getThisMonthStart( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case LT_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisMonthStart( gc).getTime()/1000;
					break;
				case GT_OP:
					startBoundGmt = DateUtil.getThisMonthEnd( gc).getTime()/1000+1;
					endBoundGmt = 64060617599L;
					break;
				case EQ_OP:
				case NOT_EQ_OP:
					startBoundGmt = DateUtil.getThisMonthStart( gc).getTime()/1000;
					endBoundGmt = DateUtil.getThisMonthEnd( gc).getTime()/1000+1;
					break;
				default:
					Assertion.always( "Unexpected op="+op);
					startBoundGmt = 0;
					endBoundGmt = 0;
					break;
			}
		} else if( "thisweek".equals( exprValue)) {
			switch( op) {
				case LT_EQ_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisWeekEnd( gc).getTime()/1000+1;
					break;
				case GT_EQ_OP:
					startBoundGmt = DateUtil.getThisWeekStart( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case LT_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisWeekStart( gc).getTime()/1000;
					break;
				case GT_OP:
					startBoundGmt = DateUtil.getThisWeekEnd( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case EQ_OP:
				case NOT_EQ_OP:
					startBoundGmt = DateUtil.getThisWeekStart( gc).getTime()/1000;
					endBoundGmt = DateUtil.getThisWeekEnd( gc).getTime()/1000+1;
					break;
				default:
					Assertion.always( "Unexpected op="+op);
					startBoundGmt = 0;
					endBoundGmt = 0;
					break;
			}
		} else if( "monthend".equals( exprValue)) {
			switch( op) {
				case LT_EQ_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisMonthEnd( gc).getTime()/1000+1;
					break;
				case GT_EQ_OP:
					// The getter moves gc to the last moment of the month in place, so the
					// following getThisDayStart gives the start of the month's last day. The call
					// order matters.
					DateUtil.getThisMonthEnd( gc);
					startBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case LT_OP:
					startBoundGmt = 0;
					DateUtil.getThisMonthEnd( gc);
					endBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					break;
				case GT_OP:
					startBoundGmt = DateUtil.getThisMonthEnd( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case EQ_OP:
				case NOT_EQ_OP:
					DateUtil.getThisMonthEnd( gc);
					startBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					// gc already sits on the start of the last day; calling getThisMonthEnd again
					// moves it to the month end for the upper bound.
					endBoundGmt = DateUtil.getThisMonthEnd( gc).getTime()/1000+1;
					break;
				default:
					Assertion.always( "Unexpected op="+op);
					startBoundGmt = 0;
					endBoundGmt = 0;
					break;
			}

		} else if( "yearend".equals( exprValue)) {
			switch( op) {
				case LT_EQ_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisYearEnd( gc).getTime()/1000+1;
					break;
				case GT_EQ_OP:
					// Same in-place moves as for monthend, applied to the last day of the year.
					DateUtil.getThisYearEnd( gc);
					startBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case LT_OP:
					startBoundGmt = 0;
					DateUtil.getThisYearEnd( gc);
					endBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					break;
				case GT_OP:
					startBoundGmt = DateUtil.getThisYearEnd( gc).getTime()/1000+1;
					endBoundGmt = 64060617599L;
					break;
				case EQ_OP:
				case NOT_EQ_OP:
					DateUtil.getThisYearEnd( gc);
					startBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					endBoundGmt = DateUtil.getThisYearEnd( gc).getTime()/1000+1;
					break;
				default:
					Assertion.always( "Unexpected op="+op);
					startBoundGmt = 0;
					endBoundGmt = 0;
					break;
			}

		} else {
			// Any other value is taken as an absolute date in yyyyMMdd, read in the calendar's
			// time zone.
			SimpleDateFormat fm = new SimpleDateFormat( "yyyyMMdd", java.util.Locale.ENGLISH);
			Date fd = null;
			try {
				fm.setTimeZone( gc.getTimeZone());
				fd = fm.parse( exprValue);
			}
			catch( Exception e) {
				Assertion.except( e);
			}

			// If parsing failed fd is null and setTime throws; getBoundsForFilter catches that and
			// returns null.
			gc.setTime( fd);
			switch( op) {
				case LT_EQ_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisDayEnd( gc).getTime()/1000+1;
					break;
				case GT_EQ_OP:
					startBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case LT_OP:
					startBoundGmt = 0;
					endBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					break;
				case GT_OP:
					startBoundGmt = DateUtil.getThisDayEnd( gc).getTime()/1000;
					endBoundGmt = 64060617599L;
					break;
				case EQ_OP:
				case NOT_EQ_OP:
					startBoundGmt = DateUtil.getThisDayStart( gc).getTime()/1000;
					endBoundGmt = DateUtil.getThisDayEnd( gc).getTime()/1000+1;
					break;
				default:
					Assertion.always( "Unrecognized op="+op);
					startBoundGmt = 0;
					endBoundGmt = 0;
					break;
			}
		}

		return new Bounds( startBoundGmt, endBoundGmt, exprValue);
	}
	/**
	 * Gives the TimeResponse object a relative strategy in the given time zone.
	 *
	 * @param timeResp TimeResponse object to set up.
	 * @param tz		Time zone for the filter formation.
	 */
	public static void setupStrategy( TimeResponse timeResp, TimeZone tz) {

		timeResp.createRelativeStrategy();
		timeResp.getStrategy().setTimeZone( tz);

	}
	/**
	 * Returns true if the window of the last() or next() criteria starts after the last
	 * cached occurrence of the item.
	 *
	 * @param leftWindow left side of the applicable window
	 * @param lastCached the cached value in the database of the last item
	 */
	public static boolean softDeleteCachedEvent( long leftWindow, long lastCached) {
		return leftWindow>lastCached;
	}
	/**
	 * Results of passesFilterCachedEvent.
	 */
	public static final byte PASSES_FILTER = 0;
	public static final byte DOESNT_PASS_FILTER = 1;
	public static final byte UNKNOWN_EVALUATE = 2;

	/**
	 * Given the full window of the last() or next() criteria does the item pass the filter.
	 *
	 * @param leftWindow left side of the applicable window
	 * @param rightWindow right side of the applicable window
	 * @param firstCached the cached value in the database of the first start date of the item
	 * @param secondCached the cached value in the database of the second date of the item
	 * @param lastCached the cached value in the database of the last item
	 */
	public static byte passesFilterCachedEvent( long leftWindow, long rightWindow, long firstCached,
											  long secondCached, long lastCached) {

		//Item overlaps the window without the window lying entirely inside the first and second values
		if( lastCached>leftWindow && firstCached<rightWindow
				&& (firstCached>leftWindow || secondCached<rightWindow)) {
			// The second cached instance lies inside the window because it is after the left edge
			// and, by the check above, the first is before the right edge.
			if( secondCached>leftWindow) {
				return PASSES_FILTER;
			}
			// The last occurrence itself falls strictly inside the window.
			if( leftWindow<lastCached && rightWindow>lastCached) {
				return PASSES_FILTER;
			}

			// The overlap exists only on the range of the series, and no cached instance proves an
			// occurrence in it, so the caller has to look at the full record.
			return UNKNOWN_EVALUATE;
		}

		return DOESNT_PASS_FILTER;
	}
	/**
	 * Given an event, calculates the values cached for it in seconds.  For a recurring event these
	 * are the instance anchored at today's date, the following instance and the last occurrence.
	 * For a non recurring event these are the start date, the end date and the end date again.
	 *
	 * return long[] where [0] = start date, [1] = next/end date, [2] = last occurrence
	 */
	public static long[] calculateEventCachedValues( TSSEvent event, Calendar today) {

		long[] retval = new long[3];

			if (event.getRecurringCount() != 0) {
				List<Date> allInstances;
				Calendar tmpCal = new GregorianCalendar();
				tmpCal.setTimeZone(event.getTZObject() != null ? event.getTZObject().getTimeZone() : today.getTimeZone());
				tmpCal.setTime(today.getTime());
				TSSRepeatInfo rpi = new TSSRepeatInfo(event.getRecurring(0), tmpCal);
				List<Date> calculatedInstances = rpi.calculateInstanceDates();

				if (calculatedInstances != null && !calculatedInstances.isEmpty()) {
					//If there are exceptions, compare the calculated instances from RRULE with the instances in exceptions
					//and adjust accordingly
					if (event.getExceptionCount() > 0) {
						allInstances = new LinkedList<Date>();
						Iterator<TSSEvent> tssExceptionsIterator = event.getExceptionList().iterator();
						Iterator<Date> calculatedDatesIterator = calculatedInstances.iterator();
						boolean popCalculated = true;
						boolean popException = true;
						TSSEvent tssException = null;
						Date exceptionOriginalDate = null;
						Date calculatedDate = null;
						// Merges two date-sorted sequences, the RRULE instances and the exceptions
						// keyed by their original start; each side advances only after its current
						// element is consumed, so a stalled side is not re-read. The loop ends
						// once either side is exhausted.
						while ((false == popCalculated || calculatedDatesIterator.hasNext())
								&&
								(false == popException || tssExceptionsIterator.hasNext())){
							//If both iterators have potential elements, go thru loop to compare element
							if (popCalculated) {
								calculatedDate = calculatedDatesIterator.next();
								popCalculated = false;
							}
							if (popException) {
								tssException = tssExceptionsIterator.next();
								exceptionOriginalDate = EventUtil.tssDate2JavaDate(tssException.getStartDateTime());
								popException = false;
							}
							if (null != calculatedDate) {
								// A null exceptionOriginalDate here would throw; the whole merge
								// assumes every exception has a start date that maps to a Java
								// date.
								int compareResult = calculatedDate.compareTo(exceptionOriginalDate);
								if (0 == compareResult) {
									//The instance is replaced by the exception's time, or dropped if
									//the exception has no valid time
									if (null != tssException && tssException.isValidExceptionTime()) {
										allInstances.add(EventUtil.tssDate2JavaDate(tssException.getExceptionDateTime()));
									}
									popCalculated = true;
									popException = true;
								}
								else if (compareResult < 0) {
									//Add calculated item to all instances list
									allInstances.add(calculatedDate);
									popCalculated = true;
								}
								else if (compareResult > 0) {
									popException = true;
									if( XLog.isLoggable(XLog.FINER)) {
										XLog.zIMPLfiner( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
														 "calculateEventCachedValues", 1240, 0, "Ignoring item:"+
														 tssException);
									}

								}
							}
						}
						//If ending quantity is different, just add remaining items to all instances list
						if (false == popCalculated) {
							allInstances.add(calculatedDate);
						}
						while (calculatedDatesIterator.hasNext()) {
							allInstances.add(calculatedDatesIterator.next());
						}
					}
					else {
						allInstances = calculatedInstances;
					}
				}
				else {
					if( XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										"calculateEventCachedValues", 1176, 0, "No instances were able to be calculated");
					}

					//No instances from the RRULE, so init to empty linked list
					allInstances = new LinkedList<Date>();
				}

				//Hold onto the start date/end date relative to todays date as anchor
				Iterator<Date> it = allInstances.iterator();
				Date val1 = null;
				Date val2 = null;
				Date todayDate = today.getTime();
				// Walks the instances until the first one strictly after today. val1 ends as the
				// last instance at or before today, or the first future one if none came earlier;
				// val2 is the instance after val1. For example, with instances 1st, 8th, 15th and
				// today the 10th, val1 is the 8th and val2 the 15th.
				while( it.hasNext()) {
					Date val = it.next();
					if( todayDate.before( val)) {
						// The first instance is already in the future, so it becomes val1 and the
						// next one, or itself when it is the only one, becomes val2.
						if( val1==null) {
							val1 = val;
							if( it.hasNext()) {
								val2 = it.next();
							} else {
								val2 = val;
							}
						} else {
							val2 = val;
						}
						break;
					} else {
						val1 = val;
					}
				}

				//No instances at all, fall back to the event's own start/end dates
				if( allInstances.isEmpty()) {
					// With no instances at all the event's own start and end are used and the last
					// occurrence is open ended, so itemOlderThanReaper never reaps it.
					Calendar reuse = new GregorianCalendar( TimeZone.getTimeZone("GMT"));
					retval[0] = event.getStartDateTime().getDate( reuse).getTime();
					retval[1] = event.getEndDateTime( reuse).getDate( reuse).getTime();
					retval[2] = Long.MAX_VALUE;

				} else {
					// val1 can only stay null when the list is non-empty and the loop never sets
					// it, which the loop above does not allow; 0 is the fallback.
					if( null==val1 && XLog.isLoggable( XLog.SEVERE)) {
						XLog.zIMPLerror( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										 "calculateEventCachedValues", 1303, 0,
										 "val1 is null and should not be");
					}
					retval[0] = val1!=null?val1.getTime():0;
					retval[1] = val2!=null?val2.getTime():retval[0];
					// The list is date ordered, so its final element is the last occurrence.
					retval[2] = allInstances.get( allInstances.size()-1).getTime();
				}
			}
			else
			{
				Calendar reuse = new GregorianCalendar( TimeZone.getTimeZone("GMT"));
				//Not recurring, use the event's own start/end dates
				retval[0] = event.getStartDateTime().getDate( reuse).getTime();
				retval[1] = event.getEndDateTime( reuse).getDate( reuse).getTime();
				retval[2] = retval[1];
			}


		// All three values are converted from milliseconds to seconds. Long.MAX_VALUE becomes
		// Long.MAX_VALUE/1000, which still compares as later than any real date.
		retval[0] = retval[0]/1000;
		retval[1] = retval[1]/1000;
		retval[2] = retval[2]/1000;

		return retval;
	}
	private static EvaluateVal evaluateSimpleContactFilter( FilterNode n, FilterCachedObject fco,
															String exprValue, int op) {
		//Tag the node as evaluated and have its value CACHED
		n.setEvaluated( true);

		// Only group contacts (state 1) are decided from the cache; for others the node is left
		// unevaluated and passes as true.
		if( fco.getContactGroupState() == 1)
			return new EvaluateVal( booleanFilter( exprValue, fco.getContactGroupState(), op));

		// Clearing the flag keeps a provisional true from being cached on the node and reused for
		// other items.
		n.setEvaluated( false);

		return new EvaluateVal( true);

	}
//Notes filters are not supported
	private static EvaluateVal evaluateSimpleNoteFilter( FilterNode n) {

		//Tag the node as evaluated and have its value CACHED
		n.setEvaluated( true);

		if( XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
							  "evaluateSimpleNoteFilter", 1355, 0, "No Notes Filters");
		}

		n.setEvaluated( false);
		return new EvaluateVal( true);
	}
	private static EvaluateVal evaluateSimpleEventFilter( SessionInfo sessionInfo,
														  String deviceType, FilterNode n,
														  FilterCachedObject fco, Calendar cal,
														  String exprField) {
		try {
			//Tag the node as evaluated and have its value CACHED
			n.setEvaluated( true);

			if( "startdate".equals( exprField)) {
				Bounds bds = getBoundsForFilter( n, cal, sessionInfo);
				//If the bounds start before the device sync time, we need to adjust them
				bds = DeviceFilters.getBoundsAdjustedForDeviceSyncTimeLimits( bds,
																			  -3,
																			  sessionInfo,
																			  deviceType,
																			  sessionInfo.getLoginName(),
																			  n);

				byte ret = passesFilterCachedEvent( bds.startBoundGmt, bds.endBoundGmt,
													fco.getCached1(), fco.getCached2(),
													fco.getCached3());

				if(XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									  "evaluateSimpleEventFilter", 1393, 0, "StartDate:"+bds+", ret:"+ret);
				}
				// An undecided result falls through to unevaluated true, so the item is kept for a
				// full check.
				if( ret!=UNKNOWN_EVALUATE) {
					if( ret==PASSES_FILTER) {
						return new EvaluateVal( true);
					}
					return new EvaluateVal( false);
				}
			}
			n.setEvaluated( false);
		} catch( Exception e) {
			if( XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								 "evaluateSimpleEventFilter", 1409, 0, e);
			}
		}

		return new EvaluateVal( true);
	}
	private static EvaluateVal evaluateSimpleTaskFilter( FilterNode n,
														 FilterCachedObject fco, Calendar cal,
														 String exprField, String exprValue, int op) {

		//Tag the node as evaluated and have its value CACHED
		n.setEvaluated( true);

		// The cached task state is stored one higher than the boolean value, with 0 or less
		// meaning not set. So 2 gives 1 (complete), 1 gives 0, and 0 gives 0.
		long normalizedState = fco.getTaskCompleteState() > 0 ?
			fco.getTaskCompleteState() - 1L : 0L;
		if( "complete".equals(exprField)) {
			return new EvaluateVal( booleanFilter( exprValue, normalizedState, op));
		}
		if( "incomplete".equals( exprField)) {
			long v = normalizedState==1?0:1;
			return new EvaluateVal( booleanFilter( exprValue, v, op));
		}
		if( "overdue".equals( exprField)) {
			// Overdue=t, or overdue!=f, tests due dates up to the end of today. The inverse tests
			// from the start of today on.
			boolean positive = (op==EQ_OP) ^ "f".equalsIgnoreCase( exprValue);
			Date d = new Date( fco.getTaskDueDate());
			return
				dateFilter( "last:0:days", d, positive?LT_EQ_OP:GT_EQ_OP, cal);
		}
		if( "priority".equals(exprField)) {
			return new EvaluateVal( integerFilter( exprValue, fco.getTaskPriority(), op));
		}
		if( "duedate".equals(exprField)) {
			Date d = new Date( fco.getTaskDueDate());
			return dateFilter( exprValue, d, op, cal);
		}
		n.setEvaluated( false);
		return new EvaluateVal( true);
	}
	private static EvaluateVal evaluateSimpleEmailFilter( SessionInfo sessionInfo,
														  String deviceType, FilterNode n,
														  FilterCachedObject fco, Calendar cal,
														  String exprField, String exprValue, int op) {

		//Tag the node as evaluated and have its value CACHED
		n.setEvaluated( true);

		if( "from".equals(exprField)) {
			if( XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								  "evaluateSimpleEmailFilter", 1487, 0,
								  "From not supported");
			}

			// Returning null here marks the node as not evaluable, which AND/OR count as
			// unevaluated; note the node flag stays set.
			return null;
		}

		if( "date".equals(exprField) || "receiveddate".equals(exprField)) {

			Bounds bds = getBoundsForFilter( n, cal, sessionInfo);
			//If the bounds start before the device sync time, we need to adjust them
			bds = DeviceFilters.getBoundsAdjustedForDeviceSyncTimeLimits( bds,
																		  -26,
																		  sessionInfo,
																		  deviceType,
																		  sessionInfo.getLoginName(),
																		  n);

			// Only the lower bound is checked: the cached received date against the start, both in
			// seconds; this test never returns UNKNOWN_EVALUATE.
			byte ret = bds.startBoundGmt<=fco.getEmailReceivedDate()?PASSES_FILTER:DOESNT_PASS_FILTER;
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								  "evaluateSimpleEmailFilter", 1504, 0,
								  exprField+":"+bds+", ret:"+ret);
			}
			if( ret!=UNKNOWN_EVALUATE) {
				return new EvaluateVal( PASSES_FILTER==ret);
			}
		}
		if( "read".equals(exprField)) {
			return new EvaluateVal( booleanFilter( exprValue, fco.getEmailReadStatus(), op));
		}
		if( "priority".equals(exprField)) {
			return new EvaluateVal( integerFilter( exprValue, fco.getEmailPriority(), op));
		}
		n.setEvaluated( false);
		return new EvaluateVal( true);
	}
//Evaluates the modTime field of an item
	private static EvaluateVal evaluateSimpleModtimeFilter( FilterNode n, Date modtime,
														  Calendar cal, String exprValue, int op) {

		//Tag the node as evaluated and have its value CACHED
		n.setEvaluated( true);

		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
							  "evaluateSimpleModtimeFilter", 1540, 0, "modtime="+modtime);
		}

		return dateFilter( exprValue, modtime, op, cal);

	}
	/**
	 * Runs the filter against the cached values of an item.  Evaluated nodes cache their response
	 * for faster filtering.
	 *
	 * @param sessionInfo 		The session to evaluate the time filter in terms of.
	 * @param typeID			The info type ID of the item.
	 * @param node 				Node to evaluate.
	 * @param fco				The cache values from the database.
	 * @param modTime			The modTime used for a field called modTime.
	 * @param cal				Calendar used to generate the dates from.
	 *
	 * @return null if the node could not be evaluated.
	 */
	public static EvaluateVal evaluateStrategicGenericFilter( SessionInfo sessionInfo,
															  String deviceType,
															  final long typeID,
															  FilterNode node,
															  FilterCachedObject fco,
															  Date modTime, Calendar cal) {

		try {
			EvaluateVal finalEvaluate = null;
			if( node==null) {
				return finalEvaluate;
			}
			// Same descent to the filterString node as getBoundsForFilter.
			while( !node.toString().equals( "filterString")) {
				node = node.jjtGetChild( 0);
			}

			// A cached node answer is reused; this is why leaf evaluators clear the flag when
			// their result depends on the item and may not be reused.
			if( node.isEvaluated()) {
				finalEvaluate = node.getCacheResp();

				if( XLog.isLoggable( XLog.FINEST)) {
					XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									  "evaluateStrategicGenericFilter", 1576, 0, "returning from previous eval.  CachedResp="+finalEvaluate);
				}

				return finalEvaluate;
			}
			if( node.isCompoundAnd()) {
				boolean result = true;
				boolean evaluated = true;
				for(int i=0; i<node.jjtGetNumChildren(); i++) {
					EvaluateVal resp =
						evaluateStrategicGenericFilter( sessionInfo, deviceType, typeID,
														node.jjtGetChild( i), fco, modTime, cal);
					if( resp==null) {
						if( XLog.isLoggable( XLog.FINEST)) {
							XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
											  "evaluateStrategicGenericFilter", 1592, 0,
											  "Null response from evaluate");
						}

						evaluated = false;
						continue;
					}
					boolean evaluated1 = node.jjtGetChild( i).isEvaluated();
					//Shortcircuit and case
					if( evaluated1 && resp.isBooleanWithValue( false)) {
						if(XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
											  "evaluateStrategicGenericFilter", 1603, 0,
											  "Boolean is false in And Operator.  Shortcircuiting with a False Response");
						}

						evaluated = true;
						node.setEvaluated( true);
						finalEvaluate = new EvaluateVal( false);
						node.cacheResp( finalEvaluate);
						return finalEvaluate;
					}
					// Responses from unevaluated children are dropped, so the combined value
					// covers evaluated children only; the node is cached only when all of them
					// were evaluated.
					if( evaluated1) {
						if( finalEvaluate==null) {
							finalEvaluate = resp;
						} else {
							finalEvaluate.andWith( resp, cal);
						}
					}
					evaluated = evaluated && evaluated1;

					if(XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										  "evaluateStrategicGenericFilter", 1624, 0,
										  "adding time response.  result1="+finalEvaluate+
										  " and final evaluated="+evaluated);
					}

				}
				if( evaluated) {
					node.setEvaluated( evaluated);
					if(XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										  "evaluateStrategicGenericFilter", 1630, 0,
										  " AND ("+node.toString()+") evaluated="+evaluated);
					}

					node.cacheResp( finalEvaluate);
				}
				if( XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									  "evaluateStrategicGenericFilter", 1636, 0,
									  "set final response to :"+finalEvaluate);
				}

				return finalEvaluate;
			}
			if( node.isCompoundOr()) {
				boolean result = true;
				boolean evaluated = true;
				if( XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									  "evaluateStrategicGenericFilter", 1645, 0,
									  "node="+node.toString()+":::child nr:"+node.jjtGetNumChildren());
				}

				for(int i=0; i<node.jjtGetNumChildren(); i++) {
					if( XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										  "evaluateStrategicGenericFilter", 1648, 0,
										  "i="+i+"::"+node.jjtGetChild( i).toString());
					}

					EvaluateVal resp =
						evaluateStrategicGenericFilter( sessionInfo, deviceType, typeID,
														node.jjtGetChild( i), fco, modTime, cal);
					if( XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										  "evaluateStrategicGenericFilter", 1652, 0, "adding processed");
					}

					if( resp==null) {
						if( XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
											  "evaluateStrategicGenericFilter", 1656, 0,
											  "Null response from evaluate");
						}

						evaluated = false;
						continue;
					}
					boolean evaluated1 = node.jjtGetChild( i).isEvaluated();
					//Shortcircuit or case
					if( evaluated1 && resp.isBooleanWithValue( true)) {
						if( XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
											  "evaluateStrategicGenericFilter", 1667, 0,
											  "Boolean is true in OR operatr.  Shortcircuiting with a true Response");
						}

						evaluated = true;
						node.setEvaluated( true);
						finalEvaluate = new EvaluateVal( true);
						node.cacheResp( finalEvaluate);
						return finalEvaluate;
					}

					if( evaluated1) {
						if( finalEvaluate==null) {
							finalEvaluate = resp;
						} else {
							finalEvaluate.orWith( resp, cal);
						}
					}
					evaluated = evaluated && evaluated1;

					if( XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										  "evaluateStrategicGenericFilter", 1688, 0,
										  "adding time response.  result1="+finalEvaluate+" and final evaluated="+evaluated);
					}
				}
				if( evaluated) {
					node.setEvaluated( evaluated);
					if( XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										  "evaluateStrategicGenericFilter", 1694, 0,
										  " OR ("+node.toString()+") evaluated="+evaluated);
					}

					node.cacheResp( finalEvaluate);
				}
				if( XLog.isLoggable( XLog.FINEST)) {
					XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									  "evaluateStrategicGenericFilter", 1700, 0,
									  "set final response to :"+finalEvaluate);
				}

				return finalEvaluate;
			}

			//This is a leaf node
			if( node.jjtGetNumChildren()<3) {
				if( XLog.isLoggable( XLog.FINEST)) {
					XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									  "evaluateStrategicGenericFilter", 1706, 0,
									  "node has less than 3 children");
				}

				//We can't evaluate this node.  Just think of it as true and get out of here.
				finalEvaluate = new EvaluateVal( true);
				return finalEvaluate;
			}

			FilterNode firstChild = node.jjtGetChild( 0);
			String exprField = firstChild.getValue().trim();

			FilterNode secondChild = node.jjtGetChild( 1);
			String exprOp = secondChild.getValue().trim();
			int op = getOpID(exprOp);

			FilterNode thirdChild = node.jjtGetChild( 2);
			String exprValue = thirdChild.getValue().trim();

			if( XLog.isLoggable( XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								  "evaluateStrategicGenericFilter", 1719, 0,
								  "exprField="+exprField+
								  ";exprOp="+exprOp+
								  ";exprValue="+exprValue+
								  ";typeID="+typeID+
								  ";tz="+(cal==null?null:cal.getTimeZone().getID())+
								  ";calTime="+(cal==null?null:cal.getTime()));
			}

			// modtime is handled the same way for every info type, using the modification time
			// passed in, not the cached values.
			if( "modtime".equals(exprField)) {
				finalEvaluate = evaluateSimpleModtimeFilter( node, modTime, cal, exprValue, op);
			} else {
				switch( (int)typeID) {
				case ActionConstants.FIELD_TYPE_CONTACT_ID:
					finalEvaluate = evaluateSimpleContactFilter( node, fco, exprValue, op);
					break;
				case ActionConstants.FIELD_TYPE_EVENT_ID:
					finalEvaluate = evaluateSimpleEventFilter( sessionInfo, deviceType,
															   node, fco, cal, exprField);
					break;
				case ActionConstants.FIELD_TYPE_TASK_ID:
					finalEvaluate = evaluateSimpleTaskFilter( node, fco, cal, exprField, exprValue, op);
					break;
				case ActionConstants.FIELD_TYPE_NOTE_ID:
					finalEvaluate = evaluateSimpleNoteFilter( node);
					break;
				case ActionConstants.FIELD_TYPE_EMAIL_ID:
					finalEvaluate = evaluateSimpleEmailFilter( sessionInfo, deviceType,
															   node, fco, cal, exprField, exprValue, op);
					break;
				default:
					if( XLog.isLoggable( XLog.FINEST)) {
						XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										  "evaluateStrategicGenericFilter", 1749, 0,
										  "Unknown Type:"+typeID);
					}
					break;
				}
			}

			// Only evaluated leaves are cached; otherwise null tells the caller the cache could
			// not decide.
			if( node.isEvaluated()) {
				if( XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									  "evaluateStrategicGenericFilter", 1756, 0,
									  "returning result="+finalEvaluate);
				}

				node.cacheResp( finalEvaluate);
				return finalEvaluate;
			} else {
				if( XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									  "evaluateStrategicGenericFilter", 1761, 0,
									  "the node was not evaluated");
				}

			}
			return null;

		} catch( Exception e) {
			if( XLog.isLoggable( XLog.SEVERE)) {
				XLog.zIMPLerror( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								 "evaluateStrategicGenericFilter", 1766, 0,
								 "evaluategeneric exception:"+e.getMessage(), e);
			}
			if( XLog.isLoggable( XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								  "evaluateStrategicGenericFilter", 1768, 0, "!!!!!!issuee !!!!!!!!!!!11");
			}
		}

		return null;
	}

	public static long[] calculateGudCacheValues( final int typeSCAID,
												  final Collection<ValuePair> valuePairs,
												  final Timestamp modTime,
												  final SessionInfo sessionInfo, String form) {

		long[] retVal = { -1,-1,-1,};
		switch (typeSCAID) {
			// These types cache nothing; -1 fills all three slots.
			case ActionConstants.FIELD_TYPE_DEVICE_PREFERENCE_ID:
			case ActionConstants.FIELD_TYPE_FILE_ID:
				retVal[0] = -1 ;
				retVal[1] = -1 ;
				retVal[2] = -1 ;
				return retVal;
			case ActionConstants.FIELD_TYPE_NOTE_ID:
				//Notes only cache the modification time in seconds

				retVal[0] = -1 ;
				retVal[1] = -1 ;
				// Notes keep the modification time in seconds in the third slot.
				retVal[2] =	modTime.getTime()/1000;

				return retVal;
		}

		Iterator<ValuePair> i = valuePairs.iterator();
		while( i.hasNext() ) {
			ValuePair valuePair = i.next();
			if ( valuePair == null)
				continue;

			switch (typeSCAID) {
				case ActionConstants.FIELD_TYPE_EVENT_ID:
					// -61 carries the event data; the first such pair decides the result and the
					// other pairs are not read.
					if ( valuePair.getSCAField() == -61 )  {

						TSSEvent event = valuePair.getValue().getTSSEvent( sessionInfo.getCalendar());
						retVal = calculateEventCachedValues( event, sessionInfo.getCalendar());
						if(XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
											   "calculateGudCacheValues", 1863, 0, "type="+typeSCAID, retVal[0], retVal[1], retVal[2]);
						}

						return retVal;
					}
					else
						continue;
				case ActionConstants.FIELD_TYPE_TASK_ID:
					 if (valuePair.getSCAField() == -62)
					 {
						 TSSEvent event = valuePair.getValue().getTSSEvent( sessionInfo.getCalendar());
						 calculateGudCacheValuesTask( sessionInfo, retVal, event);

						if(XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
											   "calculateGudCacheValues", 1872, 0, "type="+typeSCAID, retVal[0], retVal[1], retVal[2]);
						}

						return retVal;

					 }
					 else
						 continue;
				case ActionConstants.FIELD_TYPE_EMAIL_ID:
					switch( valuePair.getSCAField() ) {
						case -251:
							retVal[0] = Long.parseLong(valuePair.getValue().toString());
							break;
						case -247:
							retVal[1] = Long.parseLong(valuePair.getValue().toString());
							break;
						case -245:
							long searchNumber = -1;
							try {
								searchNumber = Long.parseLong(valuePair.getValue().toString());
							} catch (NumberFormatException e) {
								//Use a large value so we never delete this
								searchNumber=Integer.MAX_VALUE;
							}

							if( XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
												  "calculateGudCacheValues", 1829, 0,
												  "receiveddate="+valuePair.getValue().toString()+", searchNumber="+searchNumber);
							}

							retVal[2] = searchNumber;
							break;
						case -244:
							if( XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
												  "calculateGudCacheValues", 1833, 0,
												  "origDate="+valuePair.getValue().toString());
							}

							long emailOrigDate = -1;
							try {
								emailOrigDate = Long.parseLong(valuePair.getValue().toString());
							} catch (NumberFormatException e) {
								emailOrigDate = -1;
							}

							// The origination date is used only if no received date was stored
							// earlier. Which one wins depends on the order in which the pairs
							// arrive.
							if( retVal[2]==-1) {
								retVal[2] = emailOrigDate;
							}
							break;
					}
					continue;
				case ActionConstants.FIELD_TYPE_CONTACT_ID:
					// Contacts store 1 for the group form in slot 1, the value the contact filter
					// reads as group state.
					if ("group".equalsIgnoreCase(form)) {
						retVal[1] = 1;
					} else {
						retVal[1] = 0;
					}

					if(XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										   "calculateGudCacheValues", 1900, 0, "type="+typeSCAID, retVal[0],
										   retVal[1], retVal[2]);
					}

					return retVal;
				case ActionConstants.FIELD_TYPE_FOLDER_ID:
					if (valuePair.getSCAField() == -303) {
						int roleId = ActionConversion.folderRoleStringtoFolderRoleId(valuePair.getValue().toString());
						// A role id of 0 leaves the default -1 in place.
						if (roleId !=0 ) {
							retVal[0] = roleId;
						}

						if(XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
											   "calculateGudCacheValues", 1884, 0, "type="+typeSCAID, retVal[0], retVal[1], retVal[2]);
						}

						return retVal;
					}
					else
						continue;
				default:
					if( XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
										  "calculateGudCacheValues", 1904, 0, "Unknown Type:"+typeSCAID);
					}

					continue;
			}
		}
		// Mail with neither date falls back to the modification time in seconds.
		if ( typeSCAID == ActionConstants.FIELD_TYPE_EMAIL_ID ) {
			if (retVal[2] == -1) {
				if( XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									  "calculateGudCacheValues", 1911, 0,
									  "No origination date or received date.  Setting cached value to modtime.");
				}

				retVal[2] = modTime.getTime()/1000;
			}
		}

		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
							   "calculateGudCacheValues", 1915, 0, "type="+typeSCAID, retVal[0], retVal[1], retVal[2]);
		}

		return retVal;
	}
	/**
	 * Fills retVal with the task priority, status and due date (Long.MAX_VALUE for recurring
	 * tasks or tasks without a due date).
	 */
	private static void calculateGudCacheValuesTask(SessionInfo sessionInfo, long[] retVal, TSSEvent event) {
		TaskView tv = new TaskView( event);

		long searchNumber = -1;
		//if there are no recurrences present in the task and a due date is present
		if (event.getRecurringCount() <= 0 && event.hasDueDate()) {
			if (sessionInfo.getCalendar() != null) {
				// The due date is read in GMT and then turned into a date in the session's time
				// zone. This value is left in milliseconds, unlike the event path.
				searchNumber = event.getDueDateTime(new GregorianCalendar(TimeZone.getTimeZone("GMT"))).getDate(sessionInfo.getCalendar().getTimeZone()).getTime();
			}
			else {

				if( XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
									  "calculateGudCacheValuesTask", 1941, 0, "Using GMT for Task DueDate");
				}

				GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				searchNumber = event.getDueDateTime(cal).getDate(cal).getTime();
			}
		}
		else {

			if( XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.TSS.Filters", "FilterCacheEngine",
								  "calculateGudCacheValuesTask", 1948, 0, "Reoccuring Task or no Due Date, using MAXVALUE:"+Long.MAX_VALUE);
			}

			searchNumber =  Long.MAX_VALUE;

		}

		retVal[0] = tv.getPriority();
		retVal[1] = tv.getStatus();
		retVal[2] = searchNumber;


	}
	/**
	 * Calculates the values for the gud_cache* fields from the action record, falling back
	 * to the old cache values where the record has no value.
	 *
	 * @param ao 	The ActionRecord that can probably fill in the values already for us.
	 *
	 * @return The calculated values.
	 */
	public static long[] calculateGudCacheValues( ActionRecord ao, SessionInfo sessionInfo,
												  long[] oldCacheValues) {

		long[] retVal = new long[3];

		switch( ao.getInfoTypeID()) {
		case ActionConstants.FIELD_TYPE_EMAIL_ID:
			{
				RawValue rw = ao.findFieldValue( -251);
				retVal[0] = rw!=null?rw.toLong():oldCacheValues[0];

				rw = ao.findFieldValue( -247);
				retVal[1] = rw!=null?rw.toLong():oldCacheValues[1];

				//If a receive date exists on the object, use this as the
				//gud cache value
				rw = ao.findFieldValue( -245);
				// A received date above zero takes priority. Otherwise the later of the
				// modification time and the origination date is used, then the old cache, then the
				// modification time.
				if( rw==null || rw.toLong()<=0) {
					rw = ao.findFieldValue( -244);
					if( rw!=null && rw.toLong()>0) {
						retVal[2] = ao.getModTime().getTime()>rw.toLong()?ao.getModTime().getTime():rw.toLong();
					} else {
						// -1 in the old cache means nothing was stored earlier.
						if( oldCacheValues[2]==-1) {
							retVal[2] = ao.getModTime().getTime();
						} else {
							//Keep the old cached date
							retVal[2] = oldCacheValues[2];
						}
					}
				} else {
					retVal[2] = rw.toLong();
				}

			}
			break;
		case ActionConstants.FIELD_TYPE_NOTE_ID:
			{
				//this is for type=-5, gud_cache_values = modTime,modTime, modTime hardcoded
				long time = ao.getModTime().getTime();
				retVal[2] = time;
				retVal[1] = time;
				retVal[0] = time;
			}
			break;
		case ActionConstants.FIELD_TYPE_EVENT_ID:
			{
				RawValue rw = ao.findFieldValue( -61);
				Calendar cal = sessionInfo.getCalendar();
				// Unlike the task case, a missing -61 value is not checked here.
				retVal = calculateEventCachedValues( rw.getTSSEvent( cal), cal);
			}
			break;
		case ActionConstants.FIELD_TYPE_TASK_ID:
			{
				RawValue rw = ao.findFieldValue( -62);
				Calendar calTask = sessionInfo.getCalendar();
				// Without a task value the result stays all zero.
				if (rw!=null) {
					calculateGudCacheValuesTask(sessionInfo, retVal, rw.getTSSEvent(calTask));
				}
			}
			break;
		case ActionConstants.FIELD_TYPE_CONTACT_ID:
			{
				RawValue kind = ao.findFieldValue( -312);
				if( kind!=null && "group".equalsIgnoreCase( kind.toString())) {
					retVal[1] = 1;
				} else {
					retVal[1] = 0;
				}

				retVal[2] = -1;
				retVal[0] = -1;
			}
			break;
		default:
			retVal[2] = -1;
			retVal[1] = -1;
			retVal[0] = -1;
			break;
		}

		return retVal;
	}
	public static EvaluateVal evaluateStrategicGenericFilter( SessionInfo sessionInfo, String deviceType,
															  final int infoTypeSCAID, FilterNode filterNode,
															  final GudSelect.ResultRow r, Calendar cal) {

		FilterCachedObject fco = new FilterCachedObject( r);
		// tsModTimeInDevice is in seconds and becomes a Date in milliseconds.
		Date modtime = new Date( r.tsModTimeInDevice*1000);
		return evaluateStrategicGenericFilter( sessionInfo, deviceType, infoTypeSCAID,
											   filterNode, fco, modtime, cal);
	}
	public static EvaluateVal evaluateStrategicGenericFilter( SessionInfo sessionInfo, String deviceType,
															  final int infoTypeSCAID, FilterNode filterNode,
															  final SelectFullGudRecords.ResultRow r,
															  Calendar cal) {

		FilterCachedObject fco = new FilterCachedObject( r.tsCache1, r.tsCache2, r.tsCache3); 
		Date modtime = new Date( r.tsModTimeInDevice*1000);
		return evaluateStrategicGenericFilter( sessionInfo, deviceType, infoTypeSCAID,
											   filterNode, fco, modtime, cal);
	}
	/**
	 * Returns true if a reaper value is set and the item's last cached occurrence is older than it.
	 *
	 * @param gudCaches	cached values of the item; [2] is the last occurrence.
	 * @param reaperValue  The reaper time.
	 */
	public static boolean itemOlderThanReaper( long[] gudCaches, long reaperValue) {
		// A reaper value of zero or less turns reaping off.
		return reaperValue>0 && gudCaches[2]<reaperValue;
	}
	/**
	 * Tests whether the filter string has a cached filter datetime string in the oldFilter header
	 *
	 * @param oldFilter filter string to be examined
	 */
	public static boolean hasFilterDate( String oldFilter) {

		// An empty string means the filter has no dated header.
		String retval = getFilterDate(oldFilter);
		return retval!=null && retval.length()>0;

	}
}
