/*
 * Keeps the registry of tell commands, built once during class initialization. Each command object
 * is stored under its lowercased name and its lowercased alias, and each new name also adds its
 * unambiguous prefixes to a separate shortcut map. findCommand first tries the shortcut map and
 * then the exact lowercased name, so a prefix that two commands share only resolves when it is
 * itself a full name. The maps and the primary-name set are static fields that the getters return
 * directly. Which commands are registered depends on environment checks made in the static block.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Action.UpdatePreference;
import com.pelrara.sync.admin.ITaskConstants;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CommandList
    implements ITaskConstants  
{
    /**
     * Keyed by lowercased name and by lowercased alias, so one command object can sit under two
     * keys. As a TreeMap it iterates in key order.
     */
    private static final Map<String, AbstractAddinCommand> cmdMap = new TreeMap<String, AbstractAddinCommand>();

    /**
     * Holds primary names only, in their original case. Aliases are not added here, so size() can
     * be larger than this set.
     */
    private static final Set<String> uniqueCmdSet = new HashSet<String>();
    
    /**
     * Maps a lowercased full name, or a prefix of two or more characters that only one name has,
     * to the lowercased name it stands for. Every value is a cmdMap key.
     */
    private static final Map<String, String> shortCuts = new TreeMap<String, String>();
    
    /**
     * Records prefixes already found to be shared by two names, so that a later name cannot claim
     * them again. It is set to null at the end of the static block, so shortcuts can only be built
     * into the shared map during class initialization.
     */
    private static Set<String> removedShortCuts = new HashSet<String>();

    private CommandList()
    {       
    }

    /**
     * Lowercasing with Locale.ENGLISH keeps matching independent of the default locale, and
     * cmdName must not be null. With names "stat" and "status" registered, "statu" resolves
     * through a shortcut, "stat" misses the shortcut map and is found by its exact name, and "st"
     * misses both and returns null.
     */
    public static AbstractAddinCommand findCommand(final String cmdName)
    {
        String key = shortCuts.get(cmdName.toLowerCase(Locale.ENGLISH));
        if(key == null) {
            key = cmdName.toLowerCase(Locale.ENGLISH);
        }
        return cmdMap.get(key);
    }
    
    /**
     * Returns the Locale representation of the user preference NTS_PREF_LOCALE.
     *
     * @return the Locale representation of the user preference NTS_PREF_LOCALE
     */
    public static Locale getConsoleLocale()
    {
        return UpdatePreference.convertToLocale( Configuration.NTS_PREF_LOCALE.getString() );
    }

    /**
     * When a name or alias is already in cmdMap, the new command replaces the old entry and the
     * replacement is logged at FINE, but no shortcuts are built for it. Only names new to cmdMap
     * go through buildShortCuts.
     */
    private static void insertAddinCommand(final AbstractAddinCommand cmd)
    {
        uniqueCmdSet.add(cmd.getName());
        final List<String> names = new ArrayList<String>();
        names.add(cmd.getName());
        if(null != cmd.getAliasName()) {
            names.add(cmd.getAliasName());
        }
        for(final String name : names) {
            final AbstractAddinCommand oldCommand = cmdMap.put(name.toLowerCase(Locale.ENGLISH), cmd);
            if(null != oldCommand) {
                if(XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.admin.addin", "CommandList",
                            "insertAddinCommand", 188, 0, MsgResource.getMessage("NTS_ADMN_001", oldCommand));
                }
            } else {
                buildShortCuts(shortCuts, removedShortCuts, name);
            }
        }
    }
    
    /**
     * Computes shortcuts for any list of names, using a fresh map and a fresh removed set, so the
     * static registry is not touched. The result maps each lowercased name and each prefix that
     * only one name has to that lowercased name.
     */
    public static Map<String, String> buildShortCuts(final List<String> cmds) {
        final Map<String, String> retShortCuts = new HashMap<String, String>();
        final Set<String> workingRemovedShortCuts = new HashSet<String>();        
        for(final String cmd : cmds) {
            buildShortCuts(retShortCuts, workingRemovedShortCuts, cmd);
        }
        return retShortCuts;
    }
    
    /**
     * Maps the full lowercased name to itself, then walks its prefixes from one character shorter
     * down to two characters. A prefix that is unmapped and never found shared is mapped to this
     * name; a prefix already mapped elsewhere is removed and recorded as shared. Example: after
     * "stat" (stat, sta, st), adding "status" maps status and statu, then removes stat, sta and
     * st.
     */
    private static void buildShortCuts(final Map<String, String> workingShortCuts, final Set<String> workingRemovedShortCuts, final String cmd) {
        String key = cmd.toLowerCase(Locale.ENGLISH);
        String prevKey;
        workingShortCuts.remove(key);
        prevKey = workingShortCuts.put(key.toLowerCase(Locale.ENGLISH), cmd.toLowerCase(Locale.ENGLISH));
        if(null != prevKey) {
            while(prevKey.length() > 1) {
                if(workingShortCuts.containsKey(prevKey)) {
                    workingShortCuts.remove(prevKey);
                    workingRemovedShortCuts.add(prevKey);
                }
                if(prevKey.length() > 1) {
                    prevKey = prevKey.substring(0, prevKey.length() - 1);
                }
            }
        }
        if(key.length() > 1) {
            key = key.substring(0, key.length() - 1);
        }
        while(key.length() > 1) {
            if(workingShortCuts.containsKey(key)) {
                workingShortCuts.remove(key);
                workingRemovedShortCuts.add(key);
            } else {
                // Checking the removed set keeps a prefix ambiguous after its mapping is gone.
                // Without it, a third name starting with "st" would claim "st" again.
                if(!workingRemovedShortCuts.contains(key)){
                    workingShortCuts.put(key.toLowerCase(Locale.ENGLISH), cmd.toLowerCase(Locale.ENGLISH));                    
                }
            }
            if(key.length() > 1) {
                key = key.substring(0, key.length() - 1);
            } 
        }
    }

    public static Set<String> getAddinCommands()
    {
        // Returns the live static set, so changes made by a caller change the registry.
        return uniqueCmdSet;
    }     
    
    public static int size()
    {
        // Counts cmdMap keys, so a command with an alias counts twice.
        return cmdMap.size();
    }
      
    public static String listCommands()
    {
        // The set is a HashSet, so the order of names in this text is unspecified.
        return "Tell Commands=" + getAddinCommands();
    }
    
    public static Map<String, String> getShortCutMapping(){
        return shortCuts;
    }
    
    public static Map<String, AbstractAddinCommand> getCommandMap() {
        return cmdMap;
    }

    /**
     * Runs once when the class loads. Some commands register only when the HADR, database, install
     * or servlet checks here allow it, so the names, and the shortcuts built from them, vary with
     * the environment.
     */
    static
    {
        insertAddinCommand(new AdminDBNsf());
        if(HADRUtil.isHADR()) {
            insertAddinCommand(new Available());
            insertAddinCommand(new Bind());    
        } else {
            insertAddinCommand(new DbBackup());         
        }
        insertAddinCommand(new AFSCommand());
        insertAddinCommand(new AISCommand());
        insertAddinCommand(new AdminData());
        insertAddinCommand(new BannedDoc());
        insertAddinCommand(new Cleanup()); 
        insertAddinCommand(new CleanupUser());
        insertAddinCommand(new ClearAnchors());
        insertAddinCommand(new ClearCache());
        insertAddinCommand(new Client());        
        insertAddinCommand(new Crash());
        insertAddinCommand(new DbAccountsCheck());
        insertAddinCommand(new DbFoldersCheck());
        insertAddinCommand(new DbRecordsCheck());      
        insertAddinCommand(new DbTrashCheck());   
        insertAddinCommand(new DbSchema());
        insertAddinCommand(new DbUsage());
        insertAddinCommand(new Defragment());
        insertAddinCommand(new DeleteDeviceProfile());
        insertAddinCommand(new DeleteUser());
        insertAddinCommand(new DisasterRecovery());
        insertAddinCommand(new DisplayDebugHelp());
        insertAddinCommand(new DisplayHelp());
        insertAddinCommand(new DumpDoc());
        insertAddinCommand(new DumpUser());
        insertAddinCommand(new EventFixup());
        insertAddinCommand(new ExerciseDB());
        insertAddinCommand(new HADRCommand());
        if(TransactionManager.isCloudscape()) {
            insertAddinCommand(new LockInfo());
        }
        insertAddinCommand(new Log());
        insertAddinCommand(new MailReplicas());
        insertAddinCommand(new MarkOutOfDate());
        insertAddinCommand(new Memory());
        if(HADRUtil.isHADR() && Configuration.isInstallLotusLive()) {
            insertAddinCommand(new MoveUser());
        }
        insertAddinCommand(new NameLookup_TellCommand());
        insertAddinCommand(new NetAddr());
        if(!XLogManager.getInstance().isServletEnv()){
            insertAddinCommand(new PMRUpload());   
        }
        insertAddinCommand(new Policy());
        insertAddinCommand(new PrimeSyncCommand());
        insertAddinCommand(new Push());
        insertAddinCommand(new ReadDoc());
        insertAddinCommand(new RemoveDeleteStubs());
        insertAddinCommand(new ResetUser());
        insertAddinCommand(new RunCommands());
        insertAddinCommand(new Security());
        insertAddinCommand(new SetLastSync());
        insertAddinCommand(new ShowActive());
        insertAddinCommand(new ShowConfig());
        insertAddinCommand(new ShowUsers());
        insertAddinCommand(new Stat());      
        insertAddinCommand(new Status());       
        insertAddinCommand(new ShowUser());
        insertAddinCommand(new ShowVersion()); 
        insertAddinCommand(new Shutdown());
        insertAddinCommand(new SQLCommand());
        insertAddinCommand(new StopSync());
        insertAddinCommand(new SystemDump());
        insertAddinCommand(new TableRepair());
        insertAddinCommand(new Threads());     
        insertAddinCommand(new TellCommandTracker());
        
        // No more inserts follow, so the removed set is cleared and released.
        removedShortCuts.clear();
        removedShortCuts = null;
    }
    
}
