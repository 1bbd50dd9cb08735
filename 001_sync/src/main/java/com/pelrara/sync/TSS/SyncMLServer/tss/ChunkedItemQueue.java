package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;

/**
 * Manages data for "chunked" items.  This is a large item that must be split
 * up into multiple SyncItems and may not even be complete at the time a new
 * item arrives.  Two kinds of ChunkedItemQueue objects exist: Incoming and
 * Outgoing.  Incoming is used to accumulate data for a new chunked item that
 * may still be arriving when a segment is processed.  Outgoing is used to
 * manage the chunks awaiting transmission when an item to be sent is too
 * large for a single message.
 */
public final class ChunkedItemQueue implements Serializable
{
	private static final long serialVersionUID = -8426185552500532486L;
	
	//////////////////////////////////////
	// Instance members (shared)
	String mimeType;
	int maxMsgSize;
	
	//////////////////////////////////////
	// Instance members (incoming)
	byte[] binaryData;
	StringBuilder stringData;
	int incomingSize;
	String incomingID;
	String incomingSourceParent;

	//////////////////////////////////////
	// Instance members (outgoing)
	byte[] outBinaryData;
	String outStringData;
	int outStringDataLengthUTF8;	// Length of outStringData in bytes (UTF-8), so we don't have to keep recalculating.
	BodyStreamConnector outBSC;
	int outgoingIndex;
	int outgoingCommittedIndex;
	int outgoingWrittenLengthUTF8;	// Total number of bytes (UTF-8) of this string that have been written in previous chunks

	public boolean outgoingIsAdd;
	public String outgoingID;
	public String outgoingPendingMsgID;
	String outgoingPendingCmdID;
	String outgoingItemTarget;
	SyncItem outgoingFullItem;
	boolean outgoingCData;
	boolean outgoingLastChunk;

	/**
	 * Construct an incoming chunk queue with the first chunk.
	 * 
	 * @param firstItem First chunk of the item.
	 * @throws IllegalArgumentException if the item has no more data or neither string nor binary data
	 */
	ChunkedItemQueue( SyncItem firstItem ) throws NumberFormatException
	{
		// The incoming queue exists only for an item announced as continuing; a single complete
		// item must not be queued.
		if( !firstItem.moreData )
			throw new IllegalArgumentException();

		this.maxMsgSize = firstItem.maxMsgSize;

		// The announced total size is parsed here, so a missing or non-numeric size fails
		// construction before any data is kept.
		this.incomingSize = Integer.parseInt( firstItem.size );
		if( null != firstItem.getStringData() )
		{
			this.stringData = new StringBuilder();
			this.stringData.append( firstItem.getStringData() );
		}
		else if( null != firstItem.binaryData )
		{
			// The first chunk's bytes are copied, so later changes to the SyncItem do not alter
			// the accumulated data.
			this.binaryData = new byte[ firstItem.binaryData.length ];
			System.arraycopy( firstItem.binaryData, 0, this.binaryData, 0, firstItem.binaryData.length );
		}
		else
			throw new IllegalArgumentException();
		this.mimeType = firstItem.mimeType;
		this.incomingID = firstItem.source;
		this.incomingSourceParent = firstItem.sourceParent;
		// The body stream connector is taken over so abortStreaming can still flush it for an
		// incoming item.
		this.outBSC = firstItem.bsc;
	}


	/**
	 * Construct an outgoing chunk queue with the item that will need to be
	 * broken up into chunks. Throws if outStringData and outBinaryData are
	 * both null.
	 * 
	 * @param fullItem Large item to be broken into chunks.
	 * @param isAdd True if this is an add, otherwise it is a replace.
	 * @param itemTarget The target of the item to be sent or null. Only used for Add.
	 */
	ChunkedItemQueue( SyncItem fullItem, boolean isAdd, String itemTarget )
	{
		this.maxMsgSize = fullItem.maxMsgSize;
		this.outgoingFullItem = fullItem;
		this.outStringData = fullItem.getStringData();
		this.outStringDataLengthUTF8 = fullItem.getStringDataTotalSize();
		this.outBinaryData = fullItem.binaryData;

		if( null == this.outStringData && null == this.outBinaryData )
		{
			if( XLog.isLoggable( XLog.SEVERE ) )
				XLog.zIMPLerror( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "<init>", 106, 0, "outStringData and outBinaryData cannot both be null" );
			throw new IllegalArgumentException();
		}

		this.outBSC = fullItem.bsc;
		this.outgoingIndex = 0;
		this.outgoingCommittedIndex = 0;
		this.outgoingIsAdd = isAdd;
		// For an add the item is named by its source, for a replace by its target; setItemData
		// writes this ID back to the matching field.
		this.outgoingID = isAdd ? fullItem.source : fullItem.target;
		this.outgoingItemTarget = itemTarget;
		this.outgoingCData = fullItem.useCDATA;
		this.outgoingLastChunk = false;
	}
	

	/**
	 * Flushes the connector with status 413 and drops it, so every later call does nothing; a
	 * failed flush is only logged.
	 */
	protected void abortStreaming()
	{
		if (this.outBSC != null )
		{
			try
			{
				this.outBSC.flush(413); // Request Entity Too Large
			}			
			catch ( Exception ioe )
			{
				if( XLog.isLoggable( XLog.SEVERE ) )
					XLog.zIMPLerror( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "abortStreaming", 130, 0, "Error flushing the body stream connector", ioe );
			}
			this.outBSC = null;
		}
	}

	/**
	 * Add another chunk of the incoming item to the queue.
	 * 
	 * @param chunk Another chunk for the incoming item.
	 * @return True if the data was successfully appended, false if there was an unexpected error.
	 */
	boolean addIncomingChunk( SyncItem chunk )
	{
		// Each chunk must have the same kind of data as the first; mixing text and binary returns
		// false and appends nothing.
		if( null != chunk.getStringData() && null != this.stringData )
		{
			this.stringData.append( chunk.getStringData() );
		}
		else if( null != chunk.binaryData && null != this.binaryData )
		{
			// The byte array is regrown on every chunk, so an item of n chunks copies its earlier
			// data n times.
			byte [] tmpBA = new byte[ this.binaryData.length + chunk.binaryData.length ];
			System.arraycopy( this.binaryData, 0, tmpBA, 0, this.binaryData.length );
			System.arraycopy( chunk.binaryData, 0, tmpBA, this.binaryData.length, chunk.binaryData.length );
			this.binaryData = tmpBA;
		}
		else
			return false;

		return true;
	}


	/**
	 * Checks the data type of this ChunkedItemQueue.
	 * @return True if data is binary, false if it's HTML/XML.
	 */
	boolean isBinary()
	{
		// Check both incoming and outgoing data
		return null != this.binaryData || null != this.outBinaryData;
	}


	/**
	 * Used to get the binary data (in incoming chunk).
	 * @return binary data.
	 */
	byte[] binaryData()
	{
		return this.binaryData;
	}


	/**
	 * Used to get the string data (in incoming chunk)
	 * @return The string data.
	 */
	String stringData()
	{
		if( null == this.stringData )
			return null;
		return this.stringData.toString();
	}
	

	/**
	 * Check whether the accumulated incoming data matches the announced size.
	 * 
	 * @return True if the sizes match, allowing for bare LFs in string data.
	 */
	boolean incomingSizeMatches()
	{
		int queuedSize = this.incomingQueuedSize();
		if( XLog.isLoggable( XLog.FINEST ) )
			XLog.zIMPLentering( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "incomingSizeMatches", 179, 0, "incomingSize=" + this.incomingSize, "queuedSize=" + queuedSize );
		// The announced size may have been counted in UTF-8 bytes or in characters, so both counts
		// are tried.
		if( this.incomingSize == queuedSize )
			return true;
		if( null == this.stringData )
			return false;
		int stringLength = this.stringData.length();
		if( XLog.isLoggable( XLog.FINEST ) )
			XLog.zIMPLfinest( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "incomingSizeMatches", 191, 0, "stringLength=" + stringLength );
		if( this.incomingSize == stringLength )
			return true;
		// Check to see if the difference could be CRLFs normalized to LFs. This must be done
		// character by character so we can watch to see if an LF is preceded by a CR.
		int bareLFs = 0;
		// A bare LF is one not preceded by CR. For "a\nb\r\n" with announced size 6, the 5
		// characters plus 1 bare LF match, as if the sender counted each LF as CRLF.
		for( int i = this.stringData.length() - 1; i >= 0; i-- )
		{
			char aChar = this.stringData.charAt( i );
			if( '\n' == aChar )
				if( 0 == i || '\r' != this.stringData.charAt( i - 1 ) )
					bareLFs++;
		}
		if( XLog.isLoggable( XLog.FINEST ) )
			XLog.zIMPLexiting( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "incomingSizeMatches", 206, 0, "bareLFs=" + bareLFs, "queuedSize+bareLFs=" + (queuedSize + bareLFs), "stringLength+bareLFs=" + (stringLength + bareLFs), "incomingSize=" + this.incomingSize );
		return (this.incomingSize == queuedSize + bareLFs || this.incomingSize == stringLength + bareLFs);
	}
	

	/**
	 * Get the accumulated size of the incoming data so far in bytes. Due to character
	 * encodings, the actual size of the data may be different.
	 * 
	 * @return The size in bytes of the accumulated data.
	 */
	int incomingQueuedSize()
	{
		if( null != this.binaryData )
			return this.binaryData.length;
		if( null != this.stringData )
		{
			try
			{
				return StringUtil.getUTF8ByteCount( this.stringData.toString() );
			}
			catch( Exception e )
			{
				if( XLog.isLoggable( XLog.SEVERE ) )
					XLog.zIMPLerror( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "incomingQueuedSize", 226, 0, e);
				// If the UTF-8 count fails, the character count is used instead, which is lower
				// for any non-ASCII text.
				return this.stringData.length();
			}
		}
		return 0;
	}


	/**
	 * Get the total size of the data being split into chunks.
	 * @return The total size in bytes or bytes/characters.
	 */
	String totalSize()
	{
		if( null != this.outStringData )
			return String.valueOf( this.outStringDataLengthUTF8 );
		if( null != this.outBinaryData )
			return String.valueOf( this.outBinaryData.length );
		return null;
	}

	/**
	 * Get the size of the current chunk, not counting any chunks already written.
	 * 
	 * @return The size of the current chunk.
	 */
	int pendingOutgoingChunkSize()
	{
		int len;
		if( null != this.outStringData )
		{
			try
			{
				// outgoingCommittedIndex is always the number of characters written so far, even in this UTF-8 check.
				len = StringUtil.getUTF8ByteCount( this.outStringData, this.outgoingCommittedIndex, this.outgoingIndex );
			}
			catch( Exception e )
			{
				if( XLog.isLoggable( XLog.SEVERE ) )
					XLog.zIMPLerror( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "pendingOutgoingChunkSize", 266, 0, "outStringData.length=" + this.outStringData.length() + ", outgoingCommittedIndex=" + this.outgoingCommittedIndex + " and outgoingIndex=" + this.outgoingIndex, e );
				len = this.outgoingIndex - this.outgoingCommittedIndex;		// Just fall back to the character count.
			}
		}
		else	// outBinaryData
			len = this.outgoingIndex - this.outgoingCommittedIndex;
		return len;
	}


	/**
	 * Get the size of the current chunk, not counting any chunks already written.
	 * @param byteCountUTF8 the byte count in UTF-8
	 * @return The number of raw bytes that map to the given byte count in UTF-8
	 */
	int getPendingOutgoingChunkSizeCharacterCount( int byteCountUTF8 )
	{
		int len = byteCountUTF8;
		if( null != this.outStringData )
		{
			try
			{
				// outgoingCommittedIndex is always the number of characters written so far, even in this UTF-8 check.
				len = StringUtil.getRawByteCountForUTF8ByteCount( this.outStringData, this.outgoingCommittedIndex, this.outgoingIndex, byteCountUTF8 );
			}
			catch( Exception e )
			{
				if( XLog.isLoggable( XLog.SEVERE ) )
					XLog.zIMPLerror( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "getPendingOutgoingChunkSizeCharacterCount", 293, 0, "outStringData.length=" + this.outStringData.length() + ", outgoingCommittedIndex=" + this.outgoingCommittedIndex + ", outgoingIndex=" + this.outgoingIndex+" and byteCountUTF8="+byteCountUTF8, e );
				// Give up and just return the byte count.
			}
		}
		return len;
	}

	/**
	 * Get the remaining size of the current item that has not been written yet.
	 * 
	 * @return The number of bytes in the item yet to be written.
	 */
	int remainingOutgoingChunkSize()
	{
		if( null != this.outStringData )
			return this.outStringDataLengthUTF8 - this.outgoingWrittenLengthUTF8;
		if( null != this.outBinaryData )
			return this.outBinaryData.length - this.outgoingCommittedIndex;
		return 0;
	}


	/**
	 * Get the remaining size of the current item that has not been written yet.
	 * @param byteCountUTF8 the byte count; returned as is if there is no string data.
	 * @return The smaller of the remaining string size and the given byte count.
	 */
	int getRemainingOutgoingChunkSizeCharacterCount( int byteCountUTF8 )
	{
		int len = byteCountUTF8; // If there is no outStringData, we'll return this unchanged.
		if( null != this.outStringData )
			len = Math.min( this.outStringDataLengthUTF8 - this.outgoingWrittenLengthUTF8, byteCountUTF8 );
		return len;
	}

	
	/**
	 * Update and save the outgoing state.
	 * 
	 * @return True if the last chunk was sent otherwise false.
	 */
	boolean commitOutgoingChunk()
	{
		// On success, move start point up and update the committed index.
		this.outgoingCommittedIndex = this.outgoingIndex;
		// This must run before the substring below, while the committed index still counts
		// characters from the start of the untrimmed text. For binary data the committed index is
		// added directly.
		this.outgoingWrittenLengthUTF8 += null == this.outStringData ? this.outgoingCommittedIndex : StringUtil.getUTF8ByteCount( this.outStringData.substring( 0, this.outgoingCommittedIndex ) );

		// Reset the string data to exclude what has been written so far.
		if( null != this.outStringData )
		{
			this.outStringData = this.outStringData.substring( this.outgoingCommittedIndex );
			this.outgoingIndex = this.outgoingCommittedIndex = 0;
			// After trimming, both indexes reset to 0, so for text only the UTF-8 counters show
			// progress across chunks.
			return this.outgoingWrittenLengthUTF8 >= this.outStringDataLengthUTF8;
		}
		else if( null != this.outBinaryData )
			return this.outgoingIndex >= this.outBinaryData.length;
		return true;
	}

	/**
	 * Roll back the pending chunk. The chunk data is not modified. The data
	 * that was tagged to be written but not yet committed is marked as
	 * not written.
	 */
	void rollbackOutgoingChunk()
	{
		// Undoes setItemData's advance so that the same range is sent again on the next call.
		this.outgoingIndex = this.outgoingCommittedIndex;
	}


	/**
	 * Mark the rest of the outgoing data as pending, in preparation for a retry.
	 */
	void resetChunkForRetry()
	{
		if( null != this.outStringData )
			this.outgoingIndex = this.outStringData.length();
		else if( null != this.outBinaryData )
			this.outgoingIndex = this.outBinaryData.length;
	}

	void setItemData( SyncItem destItem )
	{
		// A maxSize of -1 sends everything that remains in a single item.
		this.setItemData( destItem, -1 );
	}


	void setItemData( SyncItem destItem, int maxSize )
	{
		destItem.mimeType = this.outgoingFullItem.mimeType;
		destItem.format = this.outgoingFullItem.format;
		destItem.useCDATA = this.outgoingCData;

		// Size and metadata go only on the first chunk, when nothing has been committed yet.
		if( 0 == this.outgoingCommittedIndex )		// First item
		{
			destItem.size = this.totalSize();
			destItem.mark = this.outgoingFullItem.mark;
			destItem.flagStatus = this.outgoingFullItem.flagStatus;
			destItem.flagDate = this.outgoingFullItem.flagDate;
			destItem.flagText = this.outgoingFullItem.flagText;
			destItem.version = this.outgoingFullItem.version;
			destItem.emi = this.outgoingFullItem.emi;
		}
		if( this.outgoingIsAdd )
		{
			destItem.source = this.outgoingID;
			destItem.target = this.outgoingItemTarget;
		}
		else
		{
			destItem.target = this.outgoingID;
		}
		destItem.targetParent = this.outgoingFullItem.targetParent;
		destItem.sourceParent = this.outgoingFullItem.sourceParent;

		if( XLog.isLoggable( XLog.FINEST ) )
			XLog.zIMPLfinest( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "setItemData", 441, 0, "outgoingIsAdd="+this.outgoingIsAdd+", outgoingID="+this.outgoingID+", outgoingItemTarget="+this.outgoingItemTarget+", outgoingCommittedIndex="+this.outgoingCommittedIndex+", outgoingIndex="+this.outgoingIndex+", maxSize="+maxSize+", "+(null != this.outStringData ? "outStringData.length="+this.outStringData.length()+", outStringDataLengthUTF8="+this.outStringDataLengthUTF8+" and outgoingWrittenLengthUTF8="+this.outgoingWrittenLengthUTF8 : null != this.outBinaryData ? "outBinaryData.length="+this.outBinaryData.length : "no data") );
		if( null != this.outStringData )		// Text
		{
			// If more of this item has been streamed since the last chunk, append that data to the string data.
			if( null != this.outBSC && this.outBSC.isPaused() && !this.outBSC.isDone() )
			{
				// Release the data held behind the streaming pause
				this.outBSC.releaseWritePause();
				// Wait until the stream pauses again, finishes, or a quit is requested.
				while( ! this.outBSC.isPaused() && ! this.outBSC.isDone() && ! Dispatch.isQuitRequested( false ) )
				{
					// Polls every 100 ms; an interrupt is logged and the wait continues, so only a
					// pause, completion or a quit request ends it.
					try	{ Thread.sleep( 100 ); }
					catch( InterruptedException ie )
					{
						if( XLog.isLoggable( XLog.SEVERE ) )
							XLog.zIMPLerror( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "setItemData", 464, 0, ie );
					}
				}
				try
				{
					this.outStringData += ((ByteArrayOutputStream)this.outBSC.getOutputStream()).toString( "UTF-8" );
					// The buffer is reset while the stream is unfinished, so each pause appends
					// only new bytes; a finished stream gets a trailing CRLF.
					if( this.outBSC.isDone() )
						this.outStringData += "\r\n";
					else
						((ByteArrayOutputStream)this.outBSC.getOutputStream()).reset();
				}
				catch( UnsupportedEncodingException uee )
				{
					if( XLog.isLoggable( XLog.SEVERE ) )
						XLog.zIMPLerror( "com.pelrara.sync.TSS.SyncMLServer.tss", "ChunkedItemQueue", "setItemData", 484, 0, uee );
				}
			}
			
			// maxSize is treated as a character count here, while the right-hand side mixes UTF-8
			// bytes and a character index, so any change must keep both units in mind.
			if( maxSize >= 0 && maxSize <= this.outStringDataLengthUTF8 - this.outgoingWrittenLengthUTF8 - this.outgoingCommittedIndex )		// Not the whole file
			{
				// Capped at the string length, so a chunk never runs past the text held so far.
				this.outgoingIndex = Math.min( this.outgoingCommittedIndex + maxSize, this.outStringData.length() );
				destItem.setStringData( this.outStringData.substring( this.outgoingCommittedIndex, this.outgoingIndex ) );
				destItem.moreData = true;
				this.outgoingLastChunk = false;
			}
			else
			{
				this.outgoingIndex = this.outStringData.length();
				if( 0 == this.outgoingCommittedIndex )
				{
					destItem.setStringData( this.outStringData );
				}
				else
				{
					destItem.setStringData( this.outStringData.substring( this.outgoingCommittedIndex ) );
				}
				destItem.moreData = false;
				this.outgoingLastChunk = true;
			}
		}
		else if( null != this.outBinaryData )		// Binary
		{
			// A maxSize equal to what remains still sets moreData, which leaves an empty last
			// chunk to follow.
			if( maxSize >= 0 && maxSize <= this.outBinaryData.length - this.outgoingCommittedIndex )		// Not the whole file
			{
				this.outgoingIndex = this.outgoingCommittedIndex + maxSize;
				destItem.binaryData = new byte[ maxSize ];
				System.arraycopy( this.outBinaryData, this.outgoingCommittedIndex, destItem.binaryData, 0, destItem.binaryData.length );
				destItem.moreData = true;
				this.outgoingLastChunk = false;
			}
			else
			{
				destItem.binaryData = new byte[ this.outBinaryData.length - this.outgoingCommittedIndex ];
				System.arraycopy( this.outBinaryData, this.outgoingCommittedIndex, destItem.binaryData, 0, destItem.binaryData.length );
				this.outgoingIndex = this.outBinaryData.length;
				destItem.moreData = false;
				this.outgoingLastChunk = true;
			}
		}
	}

	public boolean isOutgoingLastChunk() { return this.outgoingLastChunk; }

	void replaceItems( Element dest, int bufferSize )
	{
		// The data is built in a temporary SyncItem and then copied into the Element.
		SyncItem item = new SyncItem();		// temporary storage space
		this.setItemData( item, bufferSize );

		// Transfer the data from the SyncItem to the Element.
		SyncItem.replaceItems( dest, item );
	}
}
