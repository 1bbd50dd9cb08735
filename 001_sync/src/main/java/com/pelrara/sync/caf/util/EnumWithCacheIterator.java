package com.pelrara.sync.caf.util;

import com.pelrara.sync.TSS.Util.SessionNotFoundException;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.CGudRecordDetails;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SessionInfo;

import java.util.Iterator;
import java.util.Set;

/**Class to convert between Iterator interface and IEnumObject interface,
 * returning cached sync objects where the lguid is a cache hit
 */
public class EnumWithCacheIterator implements Iterator<Object>
{
	final IEnumObject iEnumObject;
	final Object [] buffer;
	int position,size;
	private final SessionInfo sInfo;
	private final Iterator<CGudRecordDetails> enumeration;
	private final Set<SyncObj> cached;

	/** constructor
	 * @param ieo the parent enumeration
	 * @param sessionInfo the session cached data
	 * @param iterator iterator to return lguids
	 */
	public EnumWithCacheIterator(IEnumObject ieo,SessionInfo sessionInfo, Iterator<CGudRecordDetails> iterator)
	{
		iEnumObject = ieo;
		// Reads from the parent in batches of up to 15 objects.
		buffer = new Object[15];
		sInfo = sessionInfo;
		enumeration = iterator;
		// Holds a set of the session's cached sync objects; cache hits are removed from it so each
		// is returned once.
		cached = sInfo.getCachedSyncObjsNewSet();
	}

	private void fill()
	{
		// Refills only when the buffer is fully used; a null parent leaves size at 0.
		if((position == size) && (iEnumObject != null))
		{
			try
			{
				size = iEnumObject.Next(buffer);
			} catch (CAFException e)
			{
				throw new SessionNotFoundException(e.getMessage(),e);
			}
			position=0;
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext()
	{
		fill();
		// True while either buffered parent objects or lguids to check against the cache remain.
		return (position<size)||enumeration.hasNext();
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Object next()
	{
		SyncObj so ;
		// Each call first consumes one lguid; a cache hit is returned in place of the next
		// buffered parent object.
		if (enumeration.hasNext()){
			CGudRecordDetails lguid = enumeration.next();
			so = removeCached(lguid.getGuidRecordID());
			if (so != null){
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.caf.util","EnumWithCacheIterator","next",105,0,"Cache hit:"+lguid);
				}
				return so;
			} else{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.caf.util","EnumWithCacheIterator","next",108,0,"Cache miss:"+lguid);
				}
			}
		}
		fill();
		if(position >= size) {
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLexiting("com.pelrara.sync.caf.util","EnumWithCacheIterator","next",114,0,position, size);
			}
			// Returns null, not an exception, when neither source has anything left, for example
			// after a cache miss on the final lguid.
			return null;
		}
		return buffer[position++];
	}

	/**
	 * Linear scan over the cached set, compared by lguid value and not by object identity.
	 */
	private SyncObj removeCached(Long lguid) {
		Iterator <SyncObj>iter = cached.iterator();
		while (iter.hasNext()){
			SyncObj so = iter.next();
			if (so.getLGUID() == lguid.longValue()){
				iter.remove();
				return so;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * clears the session cache and refills it with the remaining sync objects
	 */
	public void cacheRemaining(){
		// Clears the session cache before draining; the set taken in the constructor still
		// supplies cache hits while the remainder is re-cached.
		sInfo.clearCachedSyncObj();
		while (hasNext()){
			Object next = next();
			if (next instanceof SyncObj){
				sInfo.cachedSyncObj((SyncObj)next); //adds to new cached set
			}
		}
	}

}
