package com.pelrara.sync.admin;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.AddinCommandException;
import com.pelrara.sync.admin.addin.AddinParameters;
import com.pelrara.sync.admin.addin.CommandList;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Runs tell commands handed over from the Domino queue and writes their
 * output to the console or to a file given with the -F option.
 */
public class DominoQueueListener
    implements
        ISyncConstants,
        ITaskConstants
{
   
    private final MainTask mainTask = MainTask.getInstance();
    int     taskID    = 0;
    boolean started   = false;
    boolean restartNeeded = false;
    
    private static final int STATE_RUNNING = 0;

    
    private static final DominoQueueListener     instanceSelf                 = new DominoQueueListener();

    private DominoQueueListener()
    {
        
        if (XLog.isLoggable(XLog.FINEST))       XLog.zIMPLfinest("com.pelrara.sync.admin", "DominoQueueListener", "<init>", 60, 0, "CommandList="+CommandList.getAddinCommands());
    }

    public static DominoQueueListener getInstance()
    {
        return instanceSelf;
    }

    /**
     * Runs the tell command held in the given buffer.
     * 
     * @param qBuffer The tell command text.
     * @return 0, or 1126 after a quit command. 
     */
    public int onMessage(StringBuilder qBuffer)
    {
        PrintStream out     = null;
        String          command     = null;
        AbstractAddinCommand      addinCmd     = null;
        File                fileOutput   = null;
        int                 rc          = 0;
        
        if (!Dispatch.isQuitRequested())
        {
            // Refresh the configuration for this thread
            Configuration.refresh(true);
            
            // clear any stale dispatch thread data
            Dispatch.destroyDispatchThreadData();
        }
        
        int     endOfTellCommand    = qBuffer.indexOf(">");
        
        // Shave off anything after the tell command, just
        // in case there is some additional mail junk in there.
        if (endOfTellCommand > 0) qBuffer.setLength(endOfTellCommand);
        
        if(XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", "DominoQueueListener", "onMessage", 118, 0, "tell traveler '" + qBuffer.toString() + "'");
        }
        
        try {
            // need to init the dispatch thread data ASAP, we put in a try/finally block to assure that
            // this is torn down properly.
            Dispatch.getDispatchThreadData().ensureNotesThreadInited();
            AbstractAddinCommand workingAddin = null;
            AddinParameters parameters = new AddinParameters(qBuffer.toString());
            
            // Check to see if an output file has been specified on the command line, if so, 
            // then reopen the output print stream with the file specified and send this
            // command's output to that file.
            String fileName = parameters.getOption("-F");
            if (null != fileName)
            {
                fileOutput = new File(fileName);
                if (!fileOutput.isAbsolute())
                {
                    // Relative names resolve against the log directory by plain string
                    // concatenation.
                    fileOutput = new File(XLogManager.logDirectory + fileName);
                }
                // The file is overwritten. If it cannot be opened, the exception skips the command
                // entirely and no .sem file is written.
                out = new PrintStream(new FileOutputStream(fileOutput));
            }
            
            if(out == null)
            {
                // Create the output writer.
                out    = new PrintStream(new ConsoleOutputStream());
            }
            
            command = parameters.getCommandName();
            // An empty command runs Help.
            if (null == command) command = "Help";
            
            MainTaskUtil.updateStatus(MsgResource.getMessage("NTS_ADMN_804", qBuffer));
            
            // Special case , quit is a special case because it will end the MobilityServer process.
            if(command.equalsIgnoreCase("Quit"))
            {
                try {
                    out.close();
                } catch (Exception ex){/* Do nothing */}
                
                // let's wait up to the number of seconds for the shutdown process
                int waitTime = Configuration.NTS_MAINTASK_QUIT_WAIT_TIME.getInt();
                
                // The wait is given in seconds and passed on in milliseconds.
                mainTask.quitMobilityServer(waitTime*1000L);
                
                // give 'em the wait time to do their shutdown
                for (int i=0; i<waitTime && !MainTaskUtil.quitCompleted; i++) {
                    try {
                        Thread.sleep(1000); 
                    } catch (Exception ex){ break; }
                }
                
                // then tell the caller to exit
                rc = 1126;
                // Returns before the .sem file is written, so no completion marker appears for
                // Quit.
                return rc;
            }
            else
            {
                addinCmd = CommandList.findCommand(command);
            }
            
            if(addinCmd == null)
            {
                mainTask.consolePrintLine(MsgResource.getMessage("NTS_ADMN_003", qBuffer.toString()), true, true);
                command = "Help";
                addinCmd = CommandList.findCommand(command);
            }
    
            try
            {
                // The add in command has state data, so make a new one of the same class
                // for this thread.
                workingAddin = (AbstractAddinCommand) addinCmd.getClass().newInstance();
                
                // Shows usage when there is one parameter and the text ends in " ?" or " help",
                // matched with any case.
                if (1 == parameters.getParameterSize() && 
                    (  qBuffer.toString().trim().endsWith(" ?") || 
                       qBuffer.toString().toLowerCase(Locale.ENGLISH).trim().endsWith(" help")))
                {
                    workingAddin.setOutputStream(out);
                    workingAddin.usage();
                }
                else 
                {
                    workingAddin.setParameters(parameters);
                    workingAddin.execute(parameters, CommandList.getConsoleLocale(), out, "text");
                }
            } 
            catch (AddinCommandException ace)
            {
                mainTask.consolePrintLine(ace.getMessage(), true, true);
            }
            catch (Exception ex)
            {
                String msg = MsgResource.getMessage("NTS_ADMN_500", qBuffer.toString(), ex);
                mainTask.consolePrintLine(msg, true, true);
                
                if(XLog.isLoggable(XLog.SEVERE))
                {
                	XLog.zIMPLerror("com.pelrara.sync.admin", "DominoQueueListener", "onMessage", 215, 0, msg, ex);
                }
                // Rethrown only so the outer catch logs it as well; the .sem file is still written
                // afterwards.
                throw ex;
            }
        } 
        catch (Exception ex) 
        { 
            if(XLog.isLoggable(XLog.SEVERE))
            {
            	XLog.zIMPLerror("com.pelrara.sync.admin", "DominoQueueListener", "onMessage", 221, 0, ex);
            }
        } 
        finally 
        {
            try { 
                MainTaskUtil.updateStatus("NTS_ADMN_803");
                if(null != out) 
                {
                    out.close();
                }
            } catch (Exception ex){/* Do nothing */}
        }
        
        // Create a .sem file with the same starting name as the output file
        // to signal that the command is done.
        if (fileOutput != null)
        {
            // The marker name is the full output path plus ".sem", written only after the output
            // stream has been closed, so a waiting reader sees the full output.
            String semFilename = fileOutput.getAbsolutePath() + ".sem";
            File semFile = new File(semFilename);
            try
            {
                // If the marker file already exists, no new one is created and no error is logged.
                semFile.createNewFile();
            }
            catch (IOException ioe)
            {
                if(XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", "DominoQueueListener", "onMessage", 254, 0, "Cannot create file " + semFilename + " for tell command output.", ioe);
                }
            }

            mainTask.consolePrintLine(MsgResource.getMessage("NTS_ADMN_007", qBuffer.toString(), fileOutput.getAbsolutePath()), true, true);

        }
        
        return rc;
    }
    
    public static AbstractAddinCommand findCommand(String cmdName)
    {
        return CommandList.findCommand(cmdName);
    }
    
    public static final class TellCommandRunnable implements Runnable
    {
        private final StringBuilder   tellCommand;
         
        public TellCommandRunnable(StringBuffer newTellCommand)
        {
            // The command text is copied, so later changes to the caller's buffer do not reach the
            // queued command; onMessage then truncates this copy.
            this.tellCommand = new StringBuilder(256);
            this.tellCommand.setLength(0);
            this.tellCommand.append(newTellCommand);
        }
        public TellCommandRunnable(String newTellCommand)
        {
            this.tellCommand = new StringBuilder(256);
            this.tellCommand.setLength(0);
            this.tellCommand.append(newTellCommand);
        }
        
        @Override
        public void run()
        {
            DominoQueueListener.getInstance().onMessage(tellCommand);
        }
    }
}
