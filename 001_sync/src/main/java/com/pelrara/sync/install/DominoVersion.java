/*
 * A standalone program that writes the local Notes version to dominoversion.txt inside the
 * directory given after -d. It exits without writing anything when the argument is missing, empty,
 * contains "..", or does not name an existing directory.
 */
package com.pelrara.sync.install;

import java.io.File;
import java.io.PrintWriter;

import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

public final class DominoVersion {

	private static final String VERSION_FILE = "dominoversion.txt";

	private DominoVersion() {}

	public static void main(String[] args) {
		String dir = "";
		for (int i = 0; i < args.length; i++) {
			// If -d appears more than once, the last value wins; a -d with nothing after it is
			// ignored.
			if ("-d".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
				dir = args[++i];
				if ("".equals(dir) || dir.contains("..")) {
					return;
				}
			}
		}
		// With no -d given, dir stays empty; a File built from an empty path reports that it does
		// not exist, so the program returns here.
		File directory = new File(dir);
		if (!directory.exists() || !directory.isDirectory()) {
			return;
		}
		try {
			// The Notes thread is initialized before the session is created, and the session is
			// recycled after the version is written.
			NotesThread.sinitThread();
			Session session = NotesFactory.createTrustedSession();		
			PrintWriter writer = new PrintWriter(new File(dir, VERSION_FILE));
			writer.println(session.getNotesVersion());
			writer.flush();
			writer.close();
			session.recycle();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
