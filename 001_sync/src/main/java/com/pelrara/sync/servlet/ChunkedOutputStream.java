package com.pelrara.sync.servlet;

import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class implements a buffering Filtering OutputStream
 * that writes an HTTP chunked stream.
 */

public class ChunkedOutputStream extends FilterOutputStream
{
	/** CRLF is the constant field hardcoded \r\n */
	public static final byte[] CRLF = {'\r','\n'};

	/** ZERO_LENGTH_CHUNK is the terminating zero-length chunk */
	public static final byte[] ZERO_LENGTH_CHUNK =
		{'0',CRLF[0],CRLF[1],CRLF[0],CRLF[1]};

	/** DEFAULT_BUFFER_SZ is the default buffer size */
	public static final int DEFAULT_BUFFER_SZ = 65536;

	/** buffer for accumulating bytes in, in contextual order */
	private byte[] buf;

	/** buffer offset into buffer where next byte is written */
	private int buf_offset = 0;

	/** Statistics on the number of bytes written **/
	private int totalBytes = 0;

	/**
	 * Create a buffering stream with the default buffer size (64K).
	 * @param out the backing OutputStream to write a chunked stream
	 */
	public ChunkedOutputStream(OutputStream out)
	{
		this(out,DEFAULT_BUFFER_SZ);
	}

	/**
	 * Create a buffering stream with a buffer of a specified size.
	 * @param out the backing OutputStream to write a chunked stream
	 * @param buf_sz the size of the byte[] buffer
	 */
	public ChunkedOutputStream(OutputStream out, int buf_sz)
	{
		super(out);
		// A non-positive size falls back to the 64K default.
		if (buf_sz > 0)
			buf = new byte[buf_sz];
		else
			buf = new byte[DEFAULT_BUFFER_SZ];
	}

	 /**
	  * Write a single byte to the stream.
	  * @param b the byte to add to the stream
	  */
	public void write(int b) throws IOException
	{
		// The buffer is flushed as soon as it fills, so buf_offset stays below buf.length between
		// calls.
		buf[buf_offset]=(byte)b;
		buf_offset++;
		if (0 == (buf.length-buf_offset))
			flush();
	}

	/**
	 * Write a buffer of bytes to the stream.
	 * @param buffer the array to read from
	 * @param off the offset into the array
	 * @param len the length to write from the array
	 */
	public void write(byte[] buffer, int off, int len) throws IOException
	{
		// Input larger than the free space is copied in buffer-sized pieces, each filled buffer
		// being flushed on the next pass. For example, 150000 bytes into a 65536-byte buffer sends
		// two full chunks and keeps 18928 bytes.
		while ((len) > (buf.length-buf_offset))
		{
			// Flush current buffer to fulfill any written buffers
			// larger than default buffer size.
			if (0 == (buf.length-buf_offset))
				flush();

			int copy_sz = Math.min(len,(buf.length-buf_offset));

			// Copy
			System.arraycopy(buffer,off,buf,buf_offset,copy_sz);

			// Increment
			len -= copy_sz;
			off += copy_sz;
			buf_offset += copy_sz;
		}

		// At this point len fits the free space. A len of 0 copies nothing.
		System.arraycopy(buffer,off,buf,buf_offset,len);
		buf_offset += len;
		if (0 == (buf.length-buf_offset))
			flush();
	}


	/**
	 * Close the stream.
	 * The contents of the buffer are written to HTTP.
	 * @exception IOException I/O error has occurred
	 */
	public void close() throws IOException
	{
		// Flush the buffer to HTTP first.
		flush();

		// Write a zero bytes chunk
		out.write(ZERO_LENGTH_CHUNK);
		// The stream ends with a zero-length chunk with no trailers, and totalBytes counts it.
		totalBytes += ZERO_LENGTH_CHUNK.length;

		// Close the http connection
		super.flush();
		super.close();

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.servlet","ChunkedOutputStream","close",100,0,
				"HTTP chunked stream closed, "+totalBytes+" total bytes written");
	}

	/**
	 * Flush the buffered bytes to HTTP as a Chunk
	 * @exception IOException I/O error has occurred
	 */
	public void flush() throws IOException
	{
		// Flush some content if you have content to flush
		if (0 != buf_offset)
		{
			// Each chunk is written as hex size, CRLF, data, CRLF. For example, 65536 bytes gives
			// "10000". The +4 covers the two CRLFs.
			byte[] size = Integer.toHexString(buf_offset).getBytes();
			ByteArrayOutputStream baos =
				new ByteArrayOutputStream(size.length+4+buf_offset);

			baos.write(size);
			baos.write(CRLF);
			baos.write(buf,0,buf_offset);
			baos.write(CRLF);

			out.write(baos.toByteArray());
			totalBytes += baos.size();

			// Reset for future writes
			buf_offset = 0;
		}

		// Flush the underlying stream
		super.flush();
	}

	 /**
	  * Write an array of bytes to the stream.
	  * @param b the bytes to add to the stream
	  */
	public void write(byte[] b) throws IOException
	{
		// A null array throws NullPointerException here.
		write(b,0,b.length);
	}
}
