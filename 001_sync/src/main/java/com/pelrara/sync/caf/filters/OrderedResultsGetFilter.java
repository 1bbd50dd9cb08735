/*
 * Emits source items in a fixed output order, normalizing the parent folder name of each emitted
 * SyncObj. Before each slot is filled, the item registered through push for that running position
 * goes first. Next comes the oldest carried-over source item, then the next item read in this
 * call. Source items left unused are kept for later calls, and Next reads from _source, which
 * setEnumSource replaces.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * allows ordered replay of enums from peek only sources.
 */
public final class OrderedResultsGetFilter extends AbstractGetFilter
{

	/**
	 * Pushed items keyed by the zero-based output position they must take; each entry is removed
	 * once its position is reached.
	 */
	private final Map<Integer, Object> cache = new Hashtable<Integer, Object> ();
	/**
	 * Output positions used so far across all calls to Next; nothing in this class resets it.
	 */
	private int totalCount = 0;
	/**
	 * Source items read but not yet emitted; taken first-in first-out, so their order is kept.
	 */
	private final Stack<Object> extras = new Stack<Object> ();

	public OrderedResultsGetFilter (GetFilterInfo filterInfo)
	{
		super (null, filterInfo);
	}

	public void setEnumSource(final IEnumObject source) throws CAFException{		
		if((source != null)){
			_source = source;			
		}else
			throw new CAFException("Source already defined!");		
	}	

	void push (final List<OrderedResultsInfo> cachedItems)
	{
		final Iterator<OrderedResultsInfo> it = cachedItems.iterator ();
		OrderedResultsInfo info;
		while (it.hasNext ())
		{
			info = it.next ();
		cache.put (info.getOrder (), info.getItem ());
		}
	}

	public int Next(Object[] newchunk) throws CAFException
	{

		final int size = newchunk.length;
		final Object[] chunk = new Object[size];
		final int count = _source.Next(chunk);		
		int i = 0, j = 0;
		// Example: with cache {1: A} and the counter at 0, a three-slot call reading X, Y, Z emits
		// X, A, Y and carries Z over to the next call.
		for (; i < size; i++, totalCount++)
		{
			SyncObj item = (SyncObj) cache.remove (totalCount);
			if (item == null && !extras.empty ())
				item = (SyncObj)extras.remove (0);
			else if (item == null && j < count)
			{
				final Object obj = chunk[j++];
				if (obj instanceof SyncObj)
				{
					item = (SyncObj) obj;
				}
			}
			else if (item == null)
				break;
			try
			{
				if (item != null && item.getParentFolderName() != null)
				{
					item.setParentFolderName(getNormalizedFolderName(item.getParentFolderName()));
				}
			}
			catch (final Exception e)
			{
				if(XLog.isLoggable (XLog.SEVERE))
                	XLog.zIMPLerror ("com.pelrara.sync.caf.filters", "OrderedResultsGetFilter", "Next", 138,0, e);
				// A failed normalization leaves a null in the slot, but that position still counts
				// as used.
				item = null;
			}
			newchunk[i] = item;
		}
		for (; j < count; j++)
			extras.push (chunk[j]);
		if(XLog.isLoggable (XLog.FINEST))
            XLog.zIMPLexiting ("com.pelrara.sync.caf.filters", "OrderedResultsGetFilter", "Next", 149,0, count);
		return i; 
	}
}
