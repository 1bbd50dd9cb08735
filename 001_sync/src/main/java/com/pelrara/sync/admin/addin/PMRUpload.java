package com.pelrara.sync.admin.addin;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.Util;

/**
 * This command handles uploading a file to a PMR
 */
public class PMRUpload extends AbstractAddinCommand {

    /**
     * Used for FTPS protocol
     */
    private static final String PROTOCOL_FTPS = "FTPS";
    /**
     * Used for SFTP protocol
     */
    private static final String PROTOCOL_SFTP = "SFTP";
    /**
     * The prefix for the thread name. This name followed by the name of the
     * file being uploaded will be used to name any threads used in the upload process
     */
    public static final String PMR_UPLOAD_FTP_THREAD_NAME_BASE = "SupportUploadFTP-"; //$NON-NLS-1$

    /**
     * Stores the name of the file that is currently being uploaded, so it can
     * show an updated status
     */
    private File status_FileBeingUploaded = null;
    /**
     * Stores the total number of bytes that have been transferred so far during
     * this operation
     */
    protected long status_TotalBytesTransferred = 0;
    /**
     * Store the number of bytes that have been transferred in this current
     * operation
     */
    protected int status_BytesTransferred = 0;
    /**
     * Stores the size of this stream, or section of the stream that is being
     * uploaded
     */
    protected long status_StreamSize = 0;

    /**
     * Constructor sets call up name and names in the NLS_Admin for help
     */
    public PMRUpload() {
        super("Support", "NTS_HELP_PMR", "NTS_HELP_PMR_USAGE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        setAliasName("PMR"); //$NON-NLS-1$
    }

    /**
     * Returns 0 on success, 1 for help, usage or an invalid ticket number, and 4 when no files are
     * found, a quit is requested or an upload fails; other exceptions go through printException.
     */
    public int process() {
        // assume all is well, return success
        int rc = 0;
        String msg = null;

        try {
            if (hasMoreParameters()) {
                String pmrNumber = nextParameter();
                if ("Help".equalsIgnoreCase(pmrNumber) || "?".equals(pmrNumber)) { //$NON-NLS-1$ //$NON-NLS-2$
                    // print usage and exit
                    usage();
                    return 1;
                } else {
                    // check to see if this is a valid PMR number, and only do it if it is enabled
                    if (Configuration.NTS_PMRUPLOAD_VALIDATION.getBoolean()
                            && !Configuration.NTS_LOG_COLLECT_AND_UPLOAD_ON_STARTUP_PREFIX.getString().equals(pmrNumber)) {
                        Pattern patt = ConfigurationPatternCache.getInstance().getPattern(
                                Configuration.NTS_PMRUPLOAD_VALIDATION_REGEX_EXT, true);
                        // When the cache returns no pattern, no validation is done.
                        if (null != patt) {
                            // find() accepts a match anywhere in the number, so the configured
                            // expression has to be anchored to check the whole value.
                            if (patt.matcher(pmrNumber).find()) {
                                // regular expression matched, do nothing
                            } else {
                                msg = MsgResource.getMessage("NTS_PMR_INVALID_NUMBER", pmrNumber); //$NON-NLS-1$
                                printMessage(msg);
                                return 1;
                            }
                        }
                    }

                    // The result is not used: confirmFTPPossible only prints why the server is
                    // unreachable, and collecting logs goes on regardless.
                    if (Configuration.NTS_PMRUPLOAD_ENABLED.getBoolean()) {
                        // verify that we can FTP before collecting the logs
                        confirmFTPPossible();
                    }

                    List<File> listFiles = new ArrayList<File>();
                    // With no file names after the ticket number, a fresh log collection is
                    // uploaded; otherwise only the named files.
                    if (!hasMoreParameters()) {
                        // Use LogCollect
                        
                        // run the SystemDump command so its output is part of the collected logs
                        // this should be fast...limit to half the timeout
                        SystemDump sd = new SystemDump();
                        sd.setTimeoutInMillis(getTimeoutInMillis()/2);
                        sd.disableAudit ();
                        // Its output goes to a discarded buffer; a non-zero result is only
                        // reported and does not stop the collection.
                        int rcSystemDump = sd.execute("SystemDump", locale, //$NON-NLS-1$
                                new PrintStream(new ByteArrayOutputStream()), "xml"); //$NON-NLS-1$
                        if (0 != rcSystemDump) {
                            msg = MsgResource.getMessage("NTS_PMR_SYSTEMDUMP_FAILED"); //$NON-NLS-1$
                            printMessage(msg);
                        }

                        if (Dispatch.isQuitRequested()) {
                            msg = MsgResource
                                    .getMessage(
                                            "NTS_ADMN_005", //$NON-NLS-1$
                                            getInputCommand(),
                                            Integer.valueOf(0),
                                            "Not all files could be uploaded because a quit was requested"); //$NON-NLS-1$ 
                            printMessage(msg);
                            return 4;
                        }

                        File f = Log.logCollect();
                        // A null result is passed to the message as is.
                        if (null == f || !f.exists()) {
                            msg = MsgResource.getMessage("NTS_PMR_FILE_DOES_NOT_EXIST", f); //$NON-NLS-1$
                            printMessage(msg);
                            return 4;
                        }

                        // it the command was quit while zipping the file, we should stop
                        if (Dispatch.isQuitRequested()) {
                            msg = MsgResource
                                    .getMessage(
                                            "NTS_ADMN_005", //$NON-NLS-1$
                                            getInputCommand(),
                                            Integer.valueOf(0),
                                            "Not all files could be uploaded because a quit was requested"); //$NON-NLS-1$ 
                            printMessage(msg);
                            return 4;
                        }

                        listFiles.add(f);
                    } else {
                        // try to make the files based off the log dir
                        File fLogDir = new File(XLogManager.logDirectory);
                        if (!fLogDir.exists()) {
                            fLogDir = null;
                        }

                        // specific list of files
                        // we keep a list of files to upload
                        while (hasMoreParameters()) {
                            // user specified file name
                            String fileName = nextParameter();
                            // Empty names are skipped.
                            if (fileName.isEmpty())
                                continue;

                            // If not found, try relative to the log directory
                            File f = new File(fileName);
                            // A name not found as given is looked up under the log directory, but
                            // only when that directory exists.
                            if (!f.exists() && null != fLogDir) {
                                f = new File(fLogDir, fileName);
                            }

                            if (f.exists()) {
                                listFiles.add(f);
                            } else {
                                // A missing file is reported but does not stop the others; if none
                                // remain the command returns 4 below.
                                msg = MsgResource.getMessage("NTS_PMR_FILE_DOES_NOT_EXIST", f); //$NON-NLS-1$
                                printMessage(msg);
                            }
                        }
                    }

                    if (listFiles.isEmpty()) {
                        msg = MsgResource.getMessage("NTS_PMR_NO_FILES_TO_UPLOAD"); //$NON-NLS-1$
                        printMessage(msg);
                        return 4;
                    } else if (Dispatch.isQuitRequested()) {
                        msg = MsgResource
                                .getMessage(
                                        "NTS_ADMN_005", //$NON-NLS-1$
                                        getInputCommand(),
                                        Integer.valueOf(0),
                                        "Not all files could be uploaded because a quit was requested"); //$NON-NLS-1$ 
                        printMessage(msg);
                        return 4;
                    }

                    boolean bAllFilesUploaded = true;
                    // With uploading disabled, nothing is sent, the flag stays true and the
                    // success message below is still printed.
                    if (Configuration.NTS_PMRUPLOAD_ENABLED.getBoolean()) {

                        // for each file we want to upload it to the appropriate location
                        for (File f : listFiles) {
                            // A file removed since it was listed is skipped without counting as a
                            // failure.
                            if (f.exists()) {
                                // While this is set, getStatusMessage reports upload progress
                                // instead of the inherited status.
                                status_FileBeingUploaded = f;
                                try {
                                    // uploadFile runs before the && so every listed file is still
                                    // tried after an earlier one failed; the flag only records
                                    // that at least one upload returned null.
                                    bAllFilesUploaded = (null != uploadFile(pmrNumber, f)) && bAllFilesUploaded;

                                    // The check uses the running flag, so once any file fails, no
                                    // later file is deleted even if its own upload succeeded.
                                    if (bAllFilesUploaded && Configuration.NTS_PMRUPLOAD_DELETE_ON_SUCCESS.getBoolean()) {
                                        f.delete();
                                    }
                                } finally {
                                    status_FileBeingUploaded = null;
                                }
                            }
                        }
                    }

                    if (bAllFilesUploaded) {
                        msg = MsgResource.getMessage("NTS_ADMN_004", getInputCommand()); //$NON-NLS-1$
                    } else {
                        msg = MsgResource.getMessage("NTS_ADMN_005", //$NON-NLS-1$
                                getInputCommand(), Integer.valueOf(0),
                                "NTS_PMR_FTP_NOT_ALL_FILES_UPLOADED"); //$NON-NLS-1$
                        rc = 4;
                    }

                    printMessage(msg);

                }

            } else {
                msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand()); //$NON-NLS-1$
                printMessage(msg);

                usage();
                rc = 1;
            }

        } catch (IllegalArgumentException iaex) {
            // command line error
            msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand()); //$NON-NLS-1$
            rc = printException(msg, iaex);
        } catch (Exception ex) {
            // something went awry
            rc = printException(ex);
        }

        return rc;
    }

    /**
     * override so we can show a percentage completed while it is running
     */
    protected String getStatusMessage() {
        // probably running Log or LogCollect
        if (null == status_FileBeingUploaded) {
            return super.getStatusMessage();
        } else {
            // check to see if we have a stream size which means that we
            // are actually uploading a file, and not in the Log or LogCollect
            if (0 < this.status_StreamSize) {
                return MsgResource.getMessage("NTS_PMR_FTP_IN_PROGRESS_WITH_BYTES", //$NON-NLS-1$
                        status_FileBeingUploaded.getName(),
                        Configuration.NTS_PMRUPLOAD_HOST.getString(),
                        Long.valueOf(status_TotalBytesTransferred),
                        Long.valueOf(status_StreamSize),
                        Integer.valueOf((int) (status_TotalBytesTransferred * 1.0 / status_StreamSize * 100 + .5)));
            } else {
                // Log or LogCollect
                return MsgResource.getMessage("NTS_PMR_FTP_IN_PROGRESS", //$NON-NLS-1$
                        status_FileBeingUploaded.getName(),
                        Configuration.NTS_PMRUPLOAD_HOST.getString());
            }
        }
    }

    /**
     * Confirms that the configured upload settings are correct and we can connect to
     * the server specified
     * 
     * @return true if the connection, login and change of path succeeded
     */
    public boolean confirmFTPPossible() {
        JSch jsch = null;
        Session jschSession = null;
        ChannelSftp sftpChannel = null;
        Object o = null;
        boolean bLoggedIn = false;

        String server = Configuration.NTS_PMRUPLOAD_HOST.getString();
        int port = Configuration.NTS_PMRUPLOAD_PORT.getInt();
        String protocol = Configuration.NTS_PMRUPLOAD_PROTOCOL.getString();
        String user = Configuration.NTS_PMRUPLOAD_USER.getString();
        String password = Configuration.NTS_PMRUPLOAD_PASSWORD.getString();
        String path = Configuration.NTS_PMRUPLOAD_PATH.getString();

        // Each call opens and closes its own connection; uploadFile connects again for every file.
        try {
            // The protocol name is compared ignoring case; anything other than SFTP or FTPS is
            // treated as plain FTP.
            if (PROTOCOL_SFTP.equalsIgnoreCase(protocol)) {
                jsch = new JSch();
                jschSession = jsch.getSession(user, server, port);
                jschSession.setConfig("StrictHostKeyChecking", "no"); //$NON-NLS-1$ //$NON-NLS-2$
                jschSession.setPassword(password);
                jschSession.connect();

                sftpChannel = (ChannelSftp) jschSession.openChannel("sftp"); //$NON-NLS-1$
                sftpChannel.connect();

                // just confirms the path exists
                sftpChannel.cd(path);

                return true;

            } else {

                if (PROTOCOL_FTPS
                        .equalsIgnoreCase(Configuration.NTS_PMRUPLOAD_PROTOCOL.getString())) {
                    // FTPSClient extends FTPClient, so both are handled through the FTPClient
                    // cast.
                    o = new FTPSClient();
                } else {
                    o = new FTPClient();
                }
                ((FTPClient) o).connect(server, port);
                int reply = ((FTPClient) o).getReplyCode();

                if (!FTPReply.isPositiveCompletion(reply)) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.admin.addin", "PMRUpload", //$NON-NLS-1$ //$NON-NLS-2$
                                "confirmFTPPossible", 333, 0, "FTP to server " + //$NON-NLS-1$ //$NON-NLS-2$
                                        server + " on port " + port + //$NON-NLS-1$
                                        " using protocol " + protocol + //$NON-NLS-1$
                                        " and path " + path + //$NON-NLS-1$
                                        " is not possible because connect failed with reply code " + reply); //$NON-NLS-1$
                    }
                    printMessage(MsgResource
                            .getMessage(
                                    "NTS_PMR_FTP_NOT_AVAILABLE_BUT_CONTINUE_REPLY", server, Integer.valueOf(port), protocol, Integer.valueOf(reply))); //$NON-NLS-1$
                    return false;
                } else {
                    if (((FTPClient) o).login(user, password)) {
                        bLoggedIn = true;
                        ((FTPClient) o).setFileType(FTP.BINARY_FILE_TYPE);
                        ((FTPClient) o).enterLocalPassiveMode();

                        // just confirm the file path is real / changeable
                        ((FTPClient) o).changeWorkingDirectory(path);

                        return true;
                    } else {
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.admin.addin", "PMRUpload", //$NON-NLS-1$ //$NON-NLS-2$
                                    "confirmFTPPossible", 342, 0, "FTP to server " + //$NON-NLS-1$ //$NON-NLS-2$
                                            server + " on port " + port + //$NON-NLS-1$
                                            " using protocol " + protocol + //$NON-NLS-1$
                                            " and path " + path + //$NON-NLS-1$
                                            " is not possible because login failed"); //$NON-NLS-1$
                        }
                        printMessage(MsgResource
                                .getMessage(
                                        "NTS_PMR_FTP_NOT_AVAILABLE_BUT_CONTINUE_LOGIN", server, Integer.valueOf(port), protocol)); //$NON-NLS-1$
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.admin.addin", "PMRUpload", //$NON-NLS-1$ //$NON-NLS-2$
                        "confirmFTPPossible", 361, 0, "FTP to server " + //$NON-NLS-1$ //$NON-NLS-2$
                                server + " on port " + port + //$NON-NLS-1$
                                " using protocol " + protocol + //$NON-NLS-1$
                                " and path " + path + //$NON-NLS-1$
                                " is not possible because of an exception", e); //$NON-NLS-1$
            }
            printMessage(MsgResource.getMessage(
                    "NTS_PMR_FTP_NOT_AVAILABLE_BUT_CONTINUE_EXCEPTION", server, Integer.valueOf(port), protocol, e.toString())); //$NON-NLS-1$
            return false;
        } finally {
            // Runs on every return, including the true ones, so the check does not leave a session
            // open.
            if (null != sftpChannel) {
                try {
                    sftpChannel.exit();
                } catch (Exception e) {
                }
            }
            if (null != jschSession) {
                try {
                    jschSession.disconnect();
                } catch (Exception e) {
                }
            }

            if (null != o) {
                // Logout is only tried after a successful login, and disconnect only on a
                // connected client; errors here are ignored so they cannot replace the result.
                if (bLoggedIn) {
                    try {
                        ((FTPClient) o).logout();
                    } catch (Exception e) {
                    }
                }
                if (((FTPClient) o).isConnected()) {
                    try {
                        ((FTPClient) o).disconnect();
                    } catch (IOException e) {
                    }
                }
            }
        }

    }

    /**
     * This method uploads the file specified to the server chosen preppending
     * it with the ticket number chosen
     * 
     * @param pmrNumber the ticket number used in the remote file name
     * @param fSrc the file to upload
     * @return the remote file name, or null if the upload failed
     */
    private String uploadFile(final String pmrNumber, final File fSrc) {
        if (null == fSrc) {
            return null;
        }

        String server = Configuration.NTS_PMRUPLOAD_HOST.getString();
        int port = Configuration.NTS_PMRUPLOAD_PORT.getInt();
        String protocol = Configuration.NTS_PMRUPLOAD_PROTOCOL.getString();

        StatusRunnable statusRunnable = null;
        // The status thread is only started for text output, and the finally below stops it on
        // every exit.
        if (isFormatText()) {
            // TextFormat status updates independently of what the ftp thread is doing
            // we check the vars for status_TotalBytesTransferred, status_BytesTransferred & status_StreamSize
            // verify that all loops are checking for quit to allow skipping of things
            statusRunnable = new StatusRunnable(Thread.currentThread().getName(), this);
            ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, null, null,
                    "Status for " + Thread.currentThread().getName(), null, //$NON-NLS-1$
                    false, statusRunnable, null, null);
        }

        try {
            // While an update is not done, we print updates from the thread message list, waiting 250 ms before
            // printing the next message...we also break out of this if we detect a quit request has been submitted
            final FTPThread ftpThread = new FTPThread(pmrNumber, fSrc);
            ftpThread.start();
            // Joining for 250 ms paces the relay of messages; the loop ends when the upload thread
            // finishes or a quit is requested.
            while (!ftpThread.isDone() && !Dispatch.isQuitRequested()) {
                try {
                    // An interrupt only shortens the wait; the loop condition is checked again.
                    ftpThread.join(250);
                } catch (InterruptedException iex) {
                }
                if (!Dispatch.isQuitRequested()) {

                    List<String> listMessages = ftpThread.getMessages();
                    // Iterating a Collections.synchronizedList needs a manual lock on the list,
                    // and clearing inside the same block keeps messages added by the upload thread
                    // between printing and clearing from being lost.
                    synchronized (listMessages) {
                        Iterator<String> iterMessages = listMessages.iterator();
                        while (iterMessages.hasNext()) {
                            printMessage(iterMessages.next());
                        }
                        listMessages.clear();
                    }
                }
            }

            // Only reached after a quit; the upload thread is told to stop and interrupted but not
            // waited for, so the result read below may be null.
            if (!ftpThread.isDone()) {
                // in case we exited because the quit flag was set, we need to
                // inform the thread to finish up...it will try to close the resources
                // it is using, but we don't have to wait for them
                ftpThread.quit();
                ftpThread.interrupt();
            }

            // print any remaining messages
            if (!Dispatch.isQuitRequested()) {

                List<String> listMessages = ftpThread.getMessages();
                synchronized (listMessages) {
                    Iterator<String> iterMessages = listMessages.iterator();
                    while (iterMessages.hasNext()) {
                        printMessage(iterMessages.next());
                    }
                    listMessages.clear();
                }
            }

            return ftpThread.getFileNameResult();
        } catch (Exception e) {
            printMessage(MsgResource
                    .getMessage(
                            "NTS_PMR_FTP_ERR_UNKNOWN", fSrc, server, Integer.valueOf(port), protocol)); //$NON-NLS-1$
            printException(e);
            return null;
        } finally {
            if (null != statusRunnable) {
                statusRunnable.shutdown(10000L);
            }
        }
    }

    /**
     * thread to handle the FTP upload and update the calling process with
     * messages to be logged
     */
    private class FTPThread extends Thread {

        /**
         * this is the PMR number used in the file name
         */
        final String pmrNumber;
        /**
         * this is the file that will be uploaded
         */
        final File fSrc;
        /**
         * this holds the file name on the server after it has been uploaded
         * successfully
         */
        private String fileNameResult = null;
        /**
         * There may be more processing after this thread is done, so we keep
         * track with a flag
         */
        private boolean bDone = false;

        /**
         * Quit may be set by the calling thread so we know to finish up
         */
        private boolean bQuit = false;

        /**
         * list of messages to communicate back to the main thread
         */
        private final List<String> listMessages = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Constructor to set vars
         * 
         * @param _pmrNumber the ticket number used in the remote file name
         * @param _fSrc the file to upload
         */
        public FTPThread(String _pmrNumber, File _fSrc) {
            pmrNumber = _pmrNumber;
            fSrc = _fSrc;
        }

        /**
         * returns the file name on the server for the file that was uploaded,
         * null if no upload was done
         * 
         * @return the remote file name or null
         */
        public String getFileNameResult() {
            return fileNameResult;
        }

        /**
         * Are we done doing the upload and making sure we can relay messages
         * back
         * 
         * @return true once the thread has finished
         */
        public boolean isDone() {
            return bDone;
        }

        /**
         * Call to inform thread it needs to wrap up and get done with itself
         */
        public void quit() {
            bQuit = true;
        }

        /**
         * Used to communicate back to the calling thread any results, and
         * communication
         * 
         * @return the synchronized list of pending messages
         */
        public List<String> getMessages() {
            return listMessages;
        }

        /**
         * Each run opens its own connection for one file and reports back only through
         * listMessages and fileNameResult.
         */
        public void run() {
            try {
                if (null == fSrc) {
                    return;
                }
                // For "logs.zip" the thread is named "SupportUploadFTP-logs.zip".
                setName(PMR_UPLOAD_FTP_THREAD_NAME_BASE + fSrc.getName());

                // common
                JSch jsch = null;
                Session jschSession = null;
                ChannelSftp sftpChannel = null;
                Object o = null;

                boolean bLoggedIn = false;

                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;

                String server = Configuration.NTS_PMRUPLOAD_HOST.getString();
                int port = Configuration.NTS_PMRUPLOAD_PORT.getInt();
                String protocol = Configuration.NTS_PMRUPLOAD_PROTOCOL.getString();
                String user = Configuration.NTS_PMRUPLOAD_USER.getString();
                String password = Configuration.NTS_PMRUPLOAD_PASSWORD.getString();
                String path = Configuration.NTS_PMRUPLOAD_PATH.getString();
                try {
                    listMessages.add(MsgResource
                            .getMessage(
                                    "NTS_PMR_FTP_START", fSrc, Long.valueOf(fSrc.length()), server, Integer.valueOf(port), protocol)); //$NON-NLS-1$
                    status_StreamSize = fSrc.length();
                    if (PROTOCOL_SFTP.equalsIgnoreCase(protocol)) {
                        jsch = new JSch();
                        jschSession = jsch.getSession(user, server, port);
                        jschSession.setConfig("StrictHostKeyChecking", "no"); //$NON-NLS-1$ //$NON-NLS-2$
                        jschSession.setPassword(password);

                        try {
                            jschSession.connect();
                        } catch (Exception e) {
                            listMessages.add(MsgResource.getMessage(
                                    "NTS_PMR_FTP_ERR_CONNECTION_REFUSED", fSrc, server, Integer.valueOf(port), protocol)); //$NON-NLS-1$
                            this.fileNameResult = null;
                            return;
                        }
                        try {
                            sftpChannel = (ChannelSftp) jschSession.openChannel("sftp"); //$NON-NLS-1$
                            sftpChannel.connect();
                        } catch (Exception e) {
                            listMessages.add(MsgResource.getMessage(
                                    "NTS_PMR_FTP_ERR_LOGIN_REFUSED", fSrc, server, Integer.valueOf(port), protocol, user)); //$NON-NLS-1$
                            this.fileNameResult = null;
                            return;
                        }

                        // A missing path throws here and is reported through the generic error
                        // message below.
                        sftpChannel.cd(path);
                        // new file name - ticket number (with CS prefix), separator, then the file name
                        StringBuilder sbRemoteFileName = new StringBuilder(128);
                        // A ticket number starting with "CS" is kept; a longer one has its first
                        // two characters replaced, so "TS012345" becomes "CS012345"; one of two
                        // characters or fewer is kept unchanged.
                        if (pmrNumber.startsWith("CS")) { //$NON-NLS-1$
                            sbRemoteFileName.append(pmrNumber);
                        } else if (2 < pmrNumber.length()) {
                            sbRemoteFileName.append("CS"); //$NON-NLS-1$
                            sbRemoteFileName.append(pmrNumber.substring(2));
                        } else {
                            sbRemoteFileName.append(pmrNumber);
                        }
                        sbRemoteFileName.append(Configuration.NTS_PMRUPLOAD_SEPARATOR_TICKET_FILENAME.getString());

                        // prevent double dots: find the first dot and the last dot
                        // if the first and last are not the same make sure that any intermediate dots are turned into underscores
                        final String fn = fSrc.getName();
                        final int indexDotFirst = fn.indexOf('.');
                        final int indexDotLast = fn.lastIndexOf('.');

                        // Only names with two or more dots change: "server.log.1.zip" becomes
                        // "server_log_1.zip", while "trace.zip" and "trace" are appended
                        // unchanged.
                        if (-1 != indexDotFirst && indexDotFirst < indexDotLast) {
                            sbRemoteFileName.append(fn.substring(0, indexDotLast).replaceAll("\\.", "_")); //$NON-NLS-1$ //$NON-NLS-2$
                            sbRemoteFileName.append(fn.substring(indexDotLast));
                        } else {
                            // either they are the same, or they don't exist
                            sbRemoteFileName.append(fn);
                        }

                        String remoteFileName = sbRemoteFileName.toString();
                        bis = new BufferedInputStream(new FileInputStream(fSrc));

                        SftpProgressMonitor monitor = new MySFTPProgressMonitor();
                        // OVERWRITE replaces any remote file of the same name, unlike the FTP
                        // branch, which first looks for a free _DUP name.
                        sftpChannel.put(bis, remoteFileName, monitor, ChannelSftp.OVERWRITE);

                        listMessages.add(MsgResource
                                .getMessage(
                                        "NTS_PMR_FTP_SUCCESS", fSrc, server, Integer.valueOf(port), protocol, remoteFileName, pmrNumber)); //$NON-NLS-1$
                        this.fileNameResult = remoteFileName;
                    } else {
                        if (PROTOCOL_FTPS
                                .equalsIgnoreCase(Configuration.NTS_PMRUPLOAD_PROTOCOL.getString())) {
                            o = new FTPSClient();
                        } else {
                            o = new FTPClient();
                        }
                        ((FTPClient) o).connect(server, port);
                        int reply = ((FTPClient) o).getReplyCode();

                        if (!FTPReply.isPositiveCompletion(reply)) {
                            listMessages
                                    .add(MsgResource
                                            .getMessage(
                                                    "NTS_PMR_FTP_ERR_CONNECTION_REFUSED", fSrc, server, Integer.valueOf(port), protocol)); //$NON-NLS-1$
                            this.fileNameResult = null;
                            return;
                        } else {
                            if (((FTPClient) o).login(user, password)) {
                                bLoggedIn = true;
                                ((FTPClient) o).setFileType(FTP.BINARY_FILE_TYPE);
                                ((FTPClient) o).enterLocalPassiveMode();
                                // commons-net 3 leaves the buffer size unset (-1); the stream and copy below need one
                                ((FTPClient) o).setBufferSize(Util.DEFAULT_COPY_BUFFER_SIZE);

                                ((FTPClient) o).changeWorkingDirectory(path);

                                // remote file name is the ticket number and the file name; a _DUP suffix
                                // is added while a non-empty file with that name already exists
                                String remoteFileName = pmrNumber.replaceAll(",", ".") + "_" + fSrc.getName();
                                FTPFile[] fileArr = ((FTPClient) o).listFiles(remoteFileName);

                                int count = 1;
                                // At most 100 alternative names are tried (count 1 to 100); after
                                // that the last candidate is used as is. An existing remote file
                                // of zero bytes does not count as taken and is overwritten.
                                while (0 < fileArr.length && count <= 100 && fileArr[0].getSize() >= 1) {
                                    int lastIndexDot = fSrc.getName().lastIndexOf('.');
                                    if (-1 == lastIndexDot) {
                                        // The suffix is always built from the local name, not from
                                        // the previous candidate. With ticket "12345,001" and
                                        // "app.log" the candidates are "12345.001_app_DUP1.log",
                                        // then "12345.001_app_DUP2.log"; a name without a dot such
                                        // as "trace" gives "12345.001_trace_DUP1".
                                        remoteFileName = pmrNumber.replaceAll(",", ".") + "_" + fSrc.getName() + "_DUP" + count;
                                    } else {
                                        remoteFileName = pmrNumber.replaceAll(",", ".") + "_"
                                                + fSrc.getName().substring(0, lastIndexDot) + "_DUP" + count
                                                + fSrc.getName().substring(lastIndexDot);
                                    }

                                    fileArr = ((FTPClient) o).listFiles(remoteFileName);
                                    count++;
                                }
                                bis = new BufferedInputStream(new FileInputStream(fSrc));

                                // The buffer size set above sizes both this stream and the copy.
                                bos = new BufferedOutputStream(((FTPClient) o).storeFileStream(remoteFileName),
                                        ((FTPClient) o).getBufferSize());

                                // perform the copying, adapter passes back status information a percentage
                                Util.copyStream(bis, bos, ((FTPClient) o).getBufferSize(), fSrc
                                        .length(), new CopyStreamAdapter() {
                                    /**
                                     * Overidden to save the status for later use
                                     */
                                    public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                                        // These totals are written from the upload thread and read
                                        // by getStatusMessage on the status thread.
                                        PMRUpload.this.status_TotalBytesTransferred = totalBytesTransferred;
                                        PMRUpload.this.status_BytesTransferred = bytesTransferred;
                                        PMRUpload.this.status_StreamSize = streamSize;
                                    }
                                });

                                // close the output stream so we can confirm the results
                                bos.close();
                                bos = null;
                                bis.close();
                                bis = null;

                                // A false reply leaves fileNameResult null and falls through to
                                // the cleanup, so the caller counts this file as not uploaded.
                                if (((FTPClient) o).completePendingCommand()) {
                                    listMessages.add(MsgResource
                                            .getMessage(
                                                    "NTS_PMR_FTP_SUCCESS", fSrc, server, Integer.valueOf(port), protocol, remoteFileName, pmrNumber)); //$NON-NLS-1$
                                    this.fileNameResult = remoteFileName;
                                    return;
                                }
                            } else {
                                listMessages
                                        .add(MsgResource
                                                .getMessage(
                                                        "NTS_PMR_FTP_ERR_LOGIN_REFUSED", fSrc, server, Integer.valueOf(port), protocol, user)); //$NON-NLS-1$
                                this.fileNameResult = null;
                                return;
                            }
                        }
                    }
                } catch (FTPConnectionClosedException fcce) {
                    // Once quit() has been called, errors from the interrupted transfer are
                    // expected, so they are not reported.
                    if (!bQuit) {
                        listMessages.add(MsgResource
                                .getMessage(
                                        "NTS_PMR_FTP_ERR_CONNECTION_CLOSED", fSrc, server, Integer.valueOf(port), protocol)); //$NON-NLS-1$
                    }
                } catch (Exception e) {
                    if (!bQuit) {
                        listMessages.add(MsgResource
                                .getMessage(
                                        "NTS_PMR_FTP_ERR_UNKNOWN", fSrc, server, Integer.valueOf(port), protocol)); //$NON-NLS-1$
                    }
                } finally {
                    if (null != bos) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                        }
                    }
                    if (null != bis) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                        }
                    }
                    if (null != sftpChannel) {
                        try {
                            sftpChannel.exit();
                        } catch (Exception e) {
                        }
                    }
                    if (null != jschSession) {
                        try {
                            jschSession.disconnect();
                        } catch (Exception e) {
                        }
                    }
                    if (null != o) {
                        if (bLoggedIn) {
                            try {
                                ((FTPClient) o).logout();
                            } catch (Exception e) {
                            }
                        }
                        if (((FTPClient) o).isConnected()) {
                            try {
                                ((FTPClient) o).disconnect();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            } finally {
                // Set in the outermost finally so early returns and exceptions also mark the
                // thread done; otherwise the polling loop in uploadFile would only end on a quit
                // request.
                bDone = true;
            }
        }// run
    }// private class FTPThread extends Thread

    /**
     * Used to report JSch progress to any status requester
     */
    class MySFTPProgressMonitor implements SftpProgressMonitor {
        // used when printing debug messages, make it easy to identify progress
        // from any debug messages
        private int op = 0;
        private String src = null;
        private String dest = null;
        private long max = 0;

        public void init(int _op, String _src, String _dest, long _max) {
            op = _op;
            src = _src;
            dest = _dest;
            max = _max;

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "PMRUpload$MySFTPProgressMonitor", //$NON-NLS-1$ //$NON-NLS-2$
                        "init", 913, 0, //$NON-NLS-1$
                        "op=" + op, "src=" + src, "dest=" + dest, "max=" + max); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }

        /**
         * Adds the transferred bytes to the running total; returning false
         * cancels the transfer once a quit has been requested
         */
        public boolean count(long count) {
            // JSch passes the bytes moved since the previous call, so they are added to the
            // running total; the FTP adapter instead stores absolute values.
            status_TotalBytesTransferred += count;
            return !Dispatch.isQuitRequested(false);
        }

        public void end() {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "PMRUpload$MySFTPProgressMonitor", //$NON-NLS-1$ //$NON-NLS-2$
                        "end", 929, 0, //$NON-NLS-1$
                        "op=" + op, "src=" + src, "dest=" + dest, "max=" + max); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
    }

    /**
     * This command uses the Log & LogCollect commands to get data that will be
     * uploaded, so we have to inherit how those can be used.
     */
    protected Remoteability getRemoteability() {
        return Remoteability.Any;
    }

    /**
     * override so we can let LogCollect take it's time if needed
     */
    public long getRemoteTimeout() {
        // The remote timeout is 1100 times the status interval, so an interval of 30 gives 33000.
        return (Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100);
    }

}
