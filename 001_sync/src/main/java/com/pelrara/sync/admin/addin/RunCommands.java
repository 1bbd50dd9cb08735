/*
 * RunCommands reads the file named by the parameters and passes each line to DominoQueueListener
 * as one admin command. It echoes the line before the command runs and prints a blank line after.
 * The return codes of all commands are OR-ed together. A missing file name prints the usage text
 * and returns 1, and a file that does not exist returns 4.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.DominoQueueListener;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.util.MsgResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Runs each line of a given file as an admin command.
 */
public class RunCommands extends AbstractAddinCommand {
		
		public RunCommands() {
			super("RunCommands", "NTS_HELP_RUN_COMMANDS");
		}	
		
		@Override
		protected Remoteability getRemoteability() {
			return Remoteability.LocalOnly;
		}
	
	@Override
	public int process() {	
		
		int rc = 0;
		String fileName = getAllRemainingParameters();
		String msg = null;

		try {

			if (null == fileName || fileName.isEmpty()) {
				msg = MsgResource.getMessage("NTS_ADMN_509", this
						.getInputCommand());
				this.printMessage(msg);

				usage();
				return 1;
			}
			File f = new File(fileName);
			if (!f.exists()) {
				msg = MsgResource.getMessage("NTS_RUN_COMMANDS_FILE_DOES_NOT_EXIST", f);
				this.printMessage(msg);
				return 4;
			} 
			
			BufferedReader input = new BufferedReader(new FileReader(f));	
	        String line = null;

	        // results of all commands are OR-ed together
	        while (( line = input.readLine()) != null){
	            printMessage(line);
	            // OR-ing only keeps the bits that any command set. For example, commands returning
	            // 1 and 4 give 5, and another 4 still leaves 5.
	            rc |= DominoQueueListener.getInstance().onMessage(new StringBuilder(line));
	            printMessage("");
	            // The per-thread dispatch data is cleared after each line, so every command starts
	            // from fresh thread state.
	            Dispatch.destroyDispatchThreadData();
	        }	
	        input.close();

		} catch (Exception ex) {
			// On an exception, the code returned by printException replaces the codes OR-ed so
			// far.
			rc = printException(ex);
		}
		return rc;

	}

}
