package com.pelrara.sync.caf.util;

import com.pelrara.sync.caf.CAFException;

import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** master class to wrap java Enumerations and Iterators around IEnumObjects
 */
public class EnumObject <E>implements Iterator<E>, Enumeration<E>, Cloneable
{
	/**
	 * Becomes -1 once the parent is exhausted; any value above 0 means lChunk holds unread
	 * objects.
	 */
	protected int nObjInChunk;
	protected int nCurrentObject;
	protected E[] lChunk; // buffer
	protected IEnumObject pParent;

	/** constructor
	 * @param enumeration parent enumeration
	 * @param chunkSize size to use as a buffer between here and the parent enumeration
	 * Read operation will call Next on parent enumeration with chunkSize
	 * @throws InvalidParameterException if enumeration is null
	 * @throws CAFException if the enumeration throws an CAFException during the initial read
	 */

	public EnumObject(IEnumObject enumeration,int chunkSize) throws InvalidParameterException, CAFException
	{
		if( enumeration == null ) {
			throw new InvalidParameterException( "EnumObject: the parent enumeration is null." );
		}

		if( chunkSize <= 0 ) {
			throw new InvalidParameterException( "EnumObject: the chunk size must be greater than 0." );
		}
		// Unchecked generic array; elements are returned as E without a type check.
		lChunk = (E[]) new Object[chunkSize];
		pParent = enumeration;
		// Reads the first chunk eagerly so hasNext is right before any next call; a CAFException
		// here comes out of the constructor.
		getChunk();
	}

	/** pushes every object of the source enumeration into the consumer
	 * @param pDst the consumer
	 * @param pSrc the source enumeration
	 * @throws CAFException when the source enumeration throws one
	 */
	public static void copy(IConsumer pDst,IEnumObject pSrc) throws CAFException
	{
		// Copies in batches of three until the source returns zero objects.
		Object[] lBuffer = new Object[3];
		for(int count = pSrc.Next(lBuffer);count > 0;count = pSrc.Next(lBuffer)) {
			for(int i = 0;i < count;i++) {
				pDst.push_back(lBuffer[i]);
			}
		}
	}

	/** static function to get an enumeration on a IEnumObject
	 * @param parent the enumeration to wrap
	 * @param chunkSize the size of the buffer
	 * @return an enumeration
	 * @throws InvalidParameterException if the parent object is null
	 * @throws CAFException when the parent enum throws one
	 */
	public static Enumeration<?> elements(IEnumObject parent, int chunkSize) throws InvalidParameterException, CAFException
	{
		return new EnumObject<Object>(parent,chunkSize);
	}

	/** reads the next chunk from the parent enumeration
	 * @throws CAFException if the enumeration throws an exception
	 * @return true if the chunk holds any objects
	 */
	protected final boolean getChunk() throws CAFException
	{
		nObjInChunk = pParent.Next(lChunk);
		// A zero or negative count marks the end; hasNext then stays false because getChunk is not
		// called again.
		if(nObjInChunk <= 0) {
			nCurrentObject = -1;
			nObjInChunk = -1;
			return false;
		}
		nCurrentObject = 0;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.util.Enumeration#hasMoreElements()
	 */
	@Override
	public boolean hasMoreElements()
	{
		return  (nObjInChunk > 0);
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext()
	{
		return (nObjInChunk > 0);
	}

	/** static function to get a iterator on a IEnumObject
	 * @param parent the enumeration to wrap
	 * @param chunkSize the size of the buffer
	 * @return an iterator
	 * @throws InvalidParameterException if the parent object is null
	 * @throws CAFException when the parent enum throws one
	 */
	public static Iterator<Object> iterator(IEnumObject parent, int chunkSize) throws InvalidParameterException, CAFException
	{
		return new EnumObject<Object>(parent,chunkSize);
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public E next()
	{
		if(nObjInChunk <= 0) {
			throw new NoSuchElementException();
		}
		E current = lChunk[nCurrentObject++];
		// Prefetches the next chunk as soon as the current one is used up, so hasNext answers
		// without touching the parent.
		if(nCurrentObject >= nObjInChunk) {
			try {
				getChunk();
			}
			catch(Exception e) {
				// Parent failures surface as NoSuchElementException, since Iterator.next cannot
				// throw checked exceptions; the original stack trace is kept.
				NoSuchElementException noSuchEx = new NoSuchElementException(e.toString());
				noSuchEx.setStackTrace(e.getStackTrace());
				throw noSuchEx;
			}
		}
		return current;

	}

	/* (non-Javadoc)
	 * @see java.util.Enumeration#nextElement()
	 */
	@Override
	public E nextElement()
	{
		try {
			return next();
		}
		catch(Exception e) {
			NoSuchElementException noSuchEx = new NoSuchElementException(e.toString());
			noSuchEx.setStackTrace(e.getStackTrace());
			throw noSuchEx;
		}
	}

	/** not implemented
	 *
	 */
	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

}
