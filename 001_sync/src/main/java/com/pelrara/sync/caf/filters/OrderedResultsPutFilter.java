/*
 * Emits source items in a fixed output order, as the get-side ordered filter does, but passes each
 * item through unchanged. An item pushed for the current running position goes first, then the
 * oldest carried-over source item, then the next item read in this call. Null entries in a pushed
 * list are skipped.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class OrderedResultsPutFilter extends AbstractGetFilter
{
    /**
     * Pushed items keyed by output position; an entry is removed when its position is reached.
     */
    private final Map<Integer, Object> cache = new Hashtable<Integer, Object> ();
    private int totalCount = 0;
    private final Stack<Object> extras = new Stack<Object> ();

    public OrderedResultsPutFilter (GetFilterInfo filterInfo)
    {
        super (null, filterInfo);
    }

    public void setEnumSource (final IEnumObject source) throws CAFException
    {
        if (source != null)
            _source = source;
        else
            throw new CAFException ("Source already defined!");
    }

    void push (final List<OrderedResultsInfo> cachedItems)
    {
        for (final OrderedResultsInfo info : cachedItems)
            if (null != info)
                cache.put (info.getOrder (), info.getItem ());
    }

    public int Next (final Object[] newchunk) throws CAFException
    {

        final int size = newchunk.length;
        final Object[] chunk = new Object[size];
        final int count = _source.Next (chunk);
        int i = 0, j = 0;
        for (; i < size; i++, totalCount++)
        {
            // A lookup miss returns null, so the slot falls back to carried-over and then freshly
            // read items. When all three are exhausted the loop stops, and the return value is the
            // number of slots filled.
            Object item = cache.remove (totalCount);
            if (item == null && !extras.empty ())
                item = extras.remove (0);
            else if (item == null && j < count)
                item = chunk[j++];
            else if (item == null)
                break;
            newchunk[i] = item;
        }
        // Unused source items carry over on the stack; they come back out in their original order.
        for (; j < count; j++)
            extras.push (chunk[j]);
        if (XLog.isLoggable (XLog.FINEST))
            XLog.zIMPLexiting ("com.pelrara.sync.caf.filters", "OrderedResultsPutFilter", "Next", 133, 0, count);
        return i;
    }
}
