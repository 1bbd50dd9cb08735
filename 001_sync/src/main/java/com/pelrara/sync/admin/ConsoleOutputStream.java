package com.pelrara.sync.admin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * An output stream that buffers up a line at a time and prints it to the console.
 *
 */
public class ConsoleOutputStream extends OutputStream
{
	private final static MainTask mainTask = MainTask.getInstance();
	final ByteArrayOutputStream bout = new ByteArrayOutputStream();
	
	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b)
	{
		// carriage returns are dropped, line feeds end the line
		if ( (byte)b != (byte)13 )
		{
			if ( (byte)b == (byte)10 )
			{
				// The buffer is decoded with the platform default charset and then cleared for the
				// next line.
				mainTask.consolePrintLine(bout.toString(), true, true);
				bout.reset();
			}
			else
			{
				bout.write(b);
			}
		}
	}

}
