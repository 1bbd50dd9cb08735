/*
 * Opens a file in an external program, choosing the command from the os.name system property. The
 * output streams of the started process are drained on two background threads. launchFile returns
 * as soon as the process and threads are started, without waiting for the program to end.
 */
package com.pelrara.sync.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class LaunchFileAction {

	/**
	 * Defaults to "Win" when os.name is unset, so the Windows branch is chosen in that case.
	 */
	private static final String os = System.getProperty("os.name", "Win");
	/**
	 * Launches the given file: on Windows through cmd.exe, which uses the
	 * application registered on the system, elsewhere in firefox
	 * 
	 * @param fileName -
	 *            The fully qualified(no environment variables are supported) file
	 *            name spec to launch
	 */
	public static void launchFile(String fileName) throws IOException {
		String command;
		boolean win = os.contains("Win");
		if (win) {
			String file = fileName.replace('/', '\\');
			command = "cmd.exe /C \"" + file + "\"";
		} else {
			String file = fileName.replace('\\', '/');
			command = "firefox file:///"+ file;
		}
		Process process;
		process = Runtime.getRuntime().exec(command);
		// Both stdout and stderr are read, so the child is not blocked by a full pipe buffer.
		StreamHandler handleErrors = new StreamHandler(process.getErrorStream());
		StreamHandler handleStdout = new StreamHandler(process.getInputStream());
		handleErrors.start();
		handleStdout.start();
	}

	/**
	 * Reads lines until end of stream and copies them to the output when one was given. With the
	 * one-argument constructor the lines are discarded. Any exception ends the thread quietly.
	 */
	private static class StreamHandler extends Thread {
		InputStream input;
		OutputStream output = null;

		public StreamHandler(InputStream is) {
			this.input = is;
		}

		public StreamHandler(InputStream is, OutputStream redirect) {
			this.input = is;
			this.output = redirect;
		}

		@Override
		public void run() {
			try {
				PrintWriter writer = null;

				if (this.output != null) {
					writer = new PrintWriter(this.output);
				}

				InputStreamReader isr = new InputStreamReader(
				        this.input);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					if (writer != null) {
						writer.println(line);
						writer.flush();
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
