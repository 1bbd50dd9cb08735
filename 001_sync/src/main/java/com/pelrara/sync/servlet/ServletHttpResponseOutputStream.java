package com.pelrara.sync.servlet;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that sends chunked encoded output through the NTS communication layer.
 */
public class ServletHttpResponseOutputStream extends FilterOutputStream
{
  /** The Connection used by the request */
  private final Connection connection;
  /** The response the chunks belong to */
  private final NTSServletResponseSerializable sRes;
  /** The number of bytes written to the stream */
  private long numBytesWritten = 0;
  /** An ID number for the chunk */
  private int chunkId = 1;
  
  /**
   * Constructor.
   * 
   * @param out The wrapped outputStream
   * @param _connection The connection the chunks are sent through
   * @param _sRes The response the chunks belong to
   */
  public ServletHttpResponseOutputStream(OutputStream out, Connection _connection, NTSServletResponseSerializable _sRes)
  {
    super(out);
    this.connection = _connection;
    this.sRes = _sRes;
  }
  
  /**
   * Writes a byte to the output stream.
   */
  @Override
  public void write(int b) throws IOException
  {
    // Every single-byte write goes out as its own one-byte chunk, which is also flagged as the
    // last chunk.
    byte[] singleByte = new byte[1];
    singleByte[0] = (byte)b;
    write(singleByte,0,1);
  }

  /**
   * Writes an array of bytes to the output stream.
   */
  @Override
  public void write(byte[] b) throws IOException
  {
    write(b,0,b.length);
  }
  
  /**
   * Writes length bytes from the byte array starting with the byte at off to the output stream
   */
  @Override
  public void write(byte[] buffer, int off, int len) throws IOException
  {
    NTSServletHttpResponseSerializable ntssHttpRes =  new NTSServletHttpResponseSerializable(sRes, connection.httpKey);
    ntssHttpRes.body=null;
    ntssHttpRes.isBodyChunked = true;
    ntssHttpRes.isChunk = true;
    // Every call sends exactly one chunk, so a call with len of 5 or less marks that chunk as the
    // last one even if more writes follow; callers must not split output into writes this small.
    ntssHttpRes.isLastChunk =  (5>=len); // A chunk of at most 5 bytes is treated as the last one.
    ntssHttpRes.chunkId = getNextChunkId();
    // The whole buffer is sent as is; otherwise the requested part is copied.
    if ( (0==off) &&(buffer.length==len) )
    {
      // The caller's array is put in the message without a copy, so it must not be changed until
      // sendMessage has used it.
      ntssHttpRes.body = buffer;
    }
    else
    {
      ntssHttpRes.body = new byte[len];
      System.arraycopy(buffer,off,ntssHttpRes.body,0,len);
    }
    // Now send the message.
    this.connection.sendMessage(ntssHttpRes);
    numBytesWritten += len ;
  }
  
  /**
   * Gets the total number of bytes written to the stream.
   * @return output stream bytes written
   */
  public long getNumBytesWritten() 
  {
    return numBytesWritten;
  }
  
  public int getNextChunkId()
  {
    // Ids start at 1 and go up by one per chunk; the counter is not synchronized, so one stream
    // must be written from one thread.
    return chunkId++;
  }
}
