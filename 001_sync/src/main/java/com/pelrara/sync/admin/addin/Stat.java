/*
 * Implements an admin command that reads a subcommand (Show, Clear, or Help/?) and an optional
 * pattern from its parameters. Show recalculates and flushes the shared Stats registry, prints the
 * stats that match the pattern, then prints summaries for users, devices, prime syncs and device
 * syncs, and ends with the task start time. Clear flushes the stats and then clears those that
 * match the pattern. Each summary method reads counters from the static Stats registry by string
 * key and turns counts into shares through percent. Output goes through the base class's
 * printMessage, so the order of the calls in process fixes the order of the report lines.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.StatsCalculationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class implements the Stat addin command.
 */
public class Stat extends AbstractAddinCommand {
    
    /**
     * Constructor. Name "Stat" and the ResId of this addin's help.
     */
    public Stat(){
        // Passes the command name and the resource id of its help text to the base class.
        super("Stat", "NTS_HELP_912");
    }

    /**
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#usage()
     */
    public void usage(){
        List<String> usageMsgs = new ArrayList<String>();
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_970")); //show
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_971")); //clear
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_972")); //help
        
        // Each entry is already a resolved message string, one per subcommand, and the base class
        // prints them.
        printUsageMessages(usageMsgs);
    }
    
    /**
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#process()
     */
    public int process(){
        // rc stays 0 for Show and Clear, becomes 1 for Help or unrecognised input, and comes from
        // printException when anything throws.
        int rc = 0;
        String msg = null;
        
        try {
            // With no parameters at all, control skips every branch and falls through to the
            // invalid-command message below.
            if (hasMoreParameters()){
                String subCommand = nextParameter();
                String statPattern = null;
                try {
                    // If no second parameter is present, the exception from nextParameter is
                    // swallowed and statPattern stays null, and that null is what printStats or
                    // clear receives.
                    statPattern = nextParameter();//This is an optional parameter
                } catch (Exception e) {
                    //Do nothing as it doesn't matter
                }
                // The match ignores case, so "show", "SHOW" and "Show" all take this branch.
                if ("Show".equalsIgnoreCase(subCommand)){
                    // The order is calculate, then flush, then print the pattern-filtered stats,
                    // then the fixed summaries, which read the Stats registry only after the first
                    // two steps have run.
                    StatsCalculationManager.getInstance().calculate();
                    Stats.flushToDomino();
                    Stats.printStats(this,statPattern);
                    printMessage("");
                    printUserStats();
                    printMessage("");
                    printDeviceStats();
                    printMessage("");
                    printPrimeSyncStats();
                    printMessage("");
                    printDeviceSyncStats();
                    printMessage("");
                    // The start time is kept as epoch milliseconds and is wrapped in a Date so the
                    // message resource can format it.
                    printMessage(MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_040", new Date(MainTaskUtil.getStartTime())));
                    
                    return rc;
                    
                }
                if ("Clear".equalsIgnoreCase(subCommand)){
                    // The flush runs before clear, so the counters are written out before the
                    // matching ones are reset.
                    Stats.flushToDomino();
                    Stats.clear(statPattern);
                    msg = MsgResource.getMessage("NTS_ADMN_004", subCommand);
                    printMessage(msg);
                    return rc;
                }
                
                // "Help" is matched without regard to case, but "?" must match exactly; both print
                // usage and return 1 rather than 0.
                if ("Help".equalsIgnoreCase(subCommand) || "?".equals(subCommand)) {
                    usage();
                    rc = 1;
                    return rc;
                }
            }
            
            // This is reached for a missing subcommand or an unknown one; the full input command
            // is echoed back before the usage lines.
            msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
            printMessage(msg);
            usage();
            rc = 1;
        } catch (Exception ex){
            // Any exception, including one thrown by the stats calculation or a message lookup, is
            // turned into the return code by the base class.
            rc = printException(ex);
        }

        return rc;
    }
    
    /**
     * Returns either a Long percentage or the string "N/A", so callers pass it as a plain message
     * argument. The numerator is checked first, so 0 of 0 gives 0 and not "N/A". A negative
     * numerator also gives 0, and a denominator below 1 with a positive numerator gives "N/A".
     */
    public static Object percent(long numerator, long denominator){
        if (numerator < 1L){
            return Long.valueOf(0);
        }
        if(denominator < 1L ){
            return "N/A";
        }
        
        // The product is computed in double, so numerator*100 cannot overflow a long, and adding
        // 0.5 before truncating rounds half up; for example, 1 of 8 gives 12.5 + 0.5 = 13.
        long result = (long) (numerator * 100.0 / denominator + 0.5);
    
        
        // For example, 1 of 300 gives 0.33 + 0.5, which truncates to 0, so the result is forced up
        // to 1.
        if(result < 1L && numerator > 0L){
            return Long.valueOf(1);//Say it is 1% - so it doesn't show as zero
        }
        //Never say anything is 100% unless numerator and denominator are equal
        if (result > 99L && numerator != denominator){
            // For example, 299 of 300 gives 99.67 + 0.5, which truncates to 100, but the counts
            // differ, so 99 is returned.
            return Long.valueOf(99);
        }
        
        return Long.valueOf(result);
    }

    private void printUserStats() {
        // Negative totals are clamped to 0, and online is clamped into the range 0 to total, so
        // usersOffline below can never be negative; for example, total 10 and online 12 become 10
        // online and 0 offline.
        long usersTotal = Stats.getStat("Push.Users.Total").getLongValue();
        if (usersTotal <0)
        	usersTotal = 0;
        long usersOnline = Stats.getStat("Push.Users.Online").getLongValue();
        if (usersOnline >usersTotal)
        	usersOnline = usersTotal;
        if (usersOnline <0) 
        	usersOnline = 0;
        //The number offline is computed simply by subtracting number online from total
        long usersOffline = usersTotal - usersOnline;
        // The timeout value is not used in any calculation; it is only passed into the offline and
        // online messages as their third argument.
        long statusUnknownTimeoutInHours = Configuration.NTS_PUSH_OFFLINE_TIMEOUT.getInt();
        long newApiUsers = Stats.getStat("Monitor.Users").getLongValue();

        String msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_001", usersTotal );
        printMessage(msg);
        // Lines for a zero count are left out, so an installation with every user online prints no
        // offline line.
        if (0L != usersOffline){
            msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_002", percent(usersOffline,usersTotal), usersOffline, statusUnknownTimeoutInHours);
            
            printMessage("  "+msg);
        }
        if (0L != usersOnline){
            msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_003", percent(usersOnline,usersTotal), usersOnline, statusUnknownTimeoutInHours);
            
            printMessage("  "+msg);
        }
        // Monitor.Users is printed on its own, indented further, and only when it is nonzero; it
        // does not feed into the total or into any percentage.
        if (0L != newApiUsers) {
        	msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_004", newApiUsers);
        	printMessage("    "+msg);
        }
    }
    

    private void printDeviceStats() {
        // Unlike the user counts, none of these values is clamped, so devicesOffline is exactly
        // total minus online as read from the registry.
        long devicesTotal = Stats.getStat("Push.Devices.Total").getLongValue();
        long devicesSMS = Stats.getStat("Push.Devices.SMS").getLongValue();
        long devicesHTTP = Stats.getStat("Push.Devices.HTTP").getLongValue();
        long devicesTCP = Stats.getStat("Push.Devices.TCP").getLongValue();
        long devicesEAS = Stats.getStat("Push.Devices.ActiveSync").getLongValue();
        long devicesAPNSAppleToDoProduction = Stats.getStat("Push.Devices.Manufacturer.APNS.Apple.ToDo.Production").getLongValue();
        long devicesAPNSAppleVerseCitrixProduction = Stats.getStat("Push.Devices.Manufacturer.APNS.Apple.Verse.Citrix.Production").getLongValue();
        long devicesAPNSAppleVerseIBMProduction = Stats.getStat("Push.Devices.Manufacturer.APNS.Apple.Verse.IBM.Production").getLongValue();
        long devicesAPNSMaaS360Development = Stats.getStat("Push.Devices.Manufacturer.APNS.MaaS360.Development").getLongValue();
        long devicesAPNSMaaS360Production = Stats.getStat("Push.Devices.Manufacturer.APNS.MaaS360.Production").getLongValue();
        long devicesAPNSThirdPartyDevelopment = Stats.getStat("Push.Devices.Manufacturer.APNS.ThirdParty.Development").getLongValue();
        long devicesAPNSThirdPartyProduction = Stats.getStat("Push.Devices.Manufacturer.APNS.ThirdParty.Production").getLongValue();
        long devicesFCM = Stats.getStat("Push.Devices.Manufacturer.FCM").getLongValue();
        long devicesOnline = Stats.getStat("Push.Devices.Online").getLongValue();
        //The number offline is computed simply by subtracting number online from total
        long devicesOffline = devicesTotal - devicesOnline;
        long statusUnknownTimeoutInHours = Configuration.NTS_PUSH_OFFLINE_TIMEOUT.getInt();
        long devicesConnectedTCP = Stats.getStat("Push.Devices.TCP.Connected").getLongValue();
        long devicesConnectedHTTP = Stats.getStat("Push.Devices.HTTP.Connected").getLongValue();
        long devicesConnectedAS = Stats.getStat("Push.Devices.ActiveSync.Connected").getLongValue();

        // Per-client totals share the "Push.Devices.Total." prefix followed by a suffix constant
        // from Stats, so adding a client type means adding a suffix, a read here and a display
        // call below.
        long devicesIOSApple = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_IOS_APPLE).getLongValue();
        long devicesIOSIBM = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_IOS_IBM).getLongValue();
        long devicesANDROID = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_ANDROID).getLongValue();
        long devicesBLACKBERRY = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_BLACKBERRY).getLongValue();
        long devicesWINPHONE = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_WINPHONE).getLongValue();
        long devicesWINRT = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_WINRT).getLongValue();
        long devicesWINPRO = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_WINPRO).getLongValue();
        long devicesOUTLOOK = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_OUTLOOK).getLongValue();
        long devicesOUTLOOKMobile = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_OUTLOOK_MOBILE).getLongValue();
        long devicesHTMO = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_HTMO).getLongValue();
        long devicesSecurePIM = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_SECUREPIM).getLongValue();
        long devicesBoxer = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_BOXER).getLongValue();
        long devicesWorxMail = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_WORXMAIL).getLongValue();
        long devicesSYMBIAN = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_SYMBIAN).getLongValue();
        long devicesWINMOBILE = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_WINMOBILE).getLongValue();
        long devicesMaaS360Android = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_MAAS360_ANDROID).getLongValue();
        long devicesMaaS360Apple = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_MAAS360_APPLE).getLongValue();
        long devicesMaaS360WinPhone = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_MAAS360_WINPHONE).getLongValue();
        long devicesOTHER = Stats.getStat("Push.Devices.Total." + Stats.DEVICE_CLIENT_SUFFIX_OTHER).getLongValue();

        String msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_006", devicesTotal);
        printMessage(msg);
        
        // Every share is taken against devicesTotal, and a category with a count of 0 prints
        // nothing; the order of these calls is the order of the printed lines.
        displayDevicePercentStat(devicesTCP, devicesTotal, "NTS_ADDIN_SHOWSTATS_019");
        displayDevicePercentStat(devicesHTTP, devicesTotal, "NTS_ADDIN_SHOWSTATS_019b");
        displayDevicePercentStat(devicesEAS, devicesTotal, "NTS_ADDIN_SHOWSTATS_019c");
        displayDevicePercentStat(devicesSMS, devicesTotal, "NTS_ADDIN_SHOWSTATS_018");
        displayDevicePercentStat(devicesAPNSAppleToDoProduction, devicesTotal, "NTS_ADDIN_SHOWSTATS_019_APNS_APPLE_TODO_PRODUCTION");
        displayDevicePercentStat(devicesAPNSAppleVerseCitrixProduction, devicesTotal, "NTS_ADDIN_SHOWSTATS_019_APNS_APPLE_VERSE_CITRIX_PRODUCTION");
        displayDevicePercentStat(devicesAPNSAppleVerseIBMProduction, devicesTotal, "NTS_ADDIN_SHOWSTATS_019_APNS_APPLE_VERSE_IBM_PRODUCTION");
        displayDevicePercentStat(devicesAPNSMaaS360Production, devicesTotal, "NTS_ADDIN_SHOWSTATS_019_APNS_MAAS360_PRODUCTION");
        displayDevicePercentStat(devicesAPNSMaaS360Development, devicesTotal, "NTS_ADDIN_SHOWSTATS_019_APNS_MAAS360_DEVELOPMENT");
        displayDevicePercentStat(devicesAPNSThirdPartyProduction, devicesTotal, "NTS_ADDIN_SHOWSTATS_019_APNS_THIRD_PARTY_PRODUCTION");
        displayDevicePercentStat(devicesAPNSThirdPartyDevelopment, devicesTotal, "NTS_ADDIN_SHOWSTATS_019_APNS_THIRD_PARTY_DEVELOPMENT");
        displayDevicePercentStat(devicesFCM, devicesTotal, "NTS_ADDIN_SHOWSTATS_019_FCM");


        
        // The offline and online lines sit between the transport lines and the connected lines,
        // and each is skipped when its count is 0.
        if (0L != devicesOffline){
            msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_007", percent(devicesOffline,devicesTotal),devicesOffline, statusUnknownTimeoutInHours);
            printMessage("    "+msg);
        }
        if (0L != devicesOnline){
            msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_008", percent(devicesOnline,devicesTotal), devicesOnline, statusUnknownTimeoutInHours);
            printMessage("    "+msg);
        }
        
        // The connected counts per transport are also shown as shares of all devices, not of the
        // devices that use that transport.
        displayDevicePercentStat(devicesConnectedTCP, devicesTotal, "NTS_ADDIN_SHOWSTATS_009");
        displayDevicePercentStat(devicesConnectedHTTP, devicesTotal, "NTS_ADDIN_SHOWSTATS_009b");
        displayDevicePercentStat(devicesConnectedAS, devicesTotal, "NTS_ADDIN_SHOWSTATS_009c");

        // The per-client breakdown comes last and follows the same rule of skipping categories
        // with a count of zero.
        displayDevicePercentStat(devicesIOSApple, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_IOS_APPLE");
        displayDevicePercentStat(devicesIOSIBM, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_IOS_IBM");
        displayDevicePercentStat(devicesANDROID, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_ANDROID");
        displayDevicePercentStat(devicesBLACKBERRY, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_BLACKBERRY");
        displayDevicePercentStat(devicesWINPHONE, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_WINPHONE");
        displayDevicePercentStat(devicesWINRT, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_WINRT");
        displayDevicePercentStat(devicesWINPRO, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_WINPRO");
        displayDevicePercentStat(devicesMaaS360Android, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_MAAS360_ANDROID");
        displayDevicePercentStat(devicesMaaS360Apple, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_MAAS360_APPLE");
        displayDevicePercentStat(devicesMaaS360WinPhone, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_MAAS360_WINPHONE");
        displayDevicePercentStat(devicesOUTLOOK, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_OUTLOOK");
        displayDevicePercentStat(devicesOUTLOOKMobile, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_OUTLOOK_MOBILE");
        displayDevicePercentStat(devicesHTMO, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_HTMO");
        displayDevicePercentStat(devicesSecurePIM, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_SECUREPIM");
        displayDevicePercentStat(devicesBoxer, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_BOXER");
        displayDevicePercentStat(devicesWorxMail, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_WORXMAIL");
        displayDevicePercentStat(devicesSYMBIAN, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_SYMBIAN");
        displayDevicePercentStat(devicesWINMOBILE, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_WINMOBILE");
        displayDevicePercentStat(devicesOTHER, devicesTotal, "NTS_ADDIN_SHOWSTATS_029_OTHER");
    }


    /**
     * Prints the percentage and count of devices with the given message, if there are any devices.
     */
    private void displayDevicePercentStat(long devices, long totalDevices, String messageFormatString) {
    	String msg;
        // The resource message receives two arguments, the percent result (a Long or "N/A") and
        // the raw count, and every device line is indented by four spaces.
        if (0L != devices){
            msg = MsgResource.getMessage(messageFormatString, percent(devices,totalDevices), devices);
            printMessage("    "+msg);
        }
    }


    private void printPrimeSyncStats() {
    	// Both arrays run parallel to SYNC_STATUS_POSTFIXES; index 0 is reported on its own, and
    	// every other index is reported as part of the remainder and in the breakdown.
    	long psCount[] = new long[Stats.SYNC_STATUS_POSTFIXES.length];
    	long psTime[] = new long[Stats.SYNC_STATUS_POSTFIXES.length];
        //503 stats are recorded separately.
        long psCount503 = Stats.getStat("PrimeSync.Count.503").getLongValue();
        // The 503 count is included in the total, but no 503 time is ever added, so 503 syncs
        // lower the overall average time.
        long psCountTotal = psCount503; //total count of syncs
        long psTimeTotal = 0; //total time (in MS) syncing
        
        // The run time is read once here and is used only for the ratio at the end.
        long totalMs = MainTaskUtil.getMillisRun();
        
        for (int i=0; i<Stats.SYNC_STATUS_POSTFIXES.length; i++){
           int rc = Stats.SYNC_STATUS_POSTFIXES[i]; //status postfix rc
            psCount[i] = Stats.getStat("PrimeSync.Count." + rc).getLongValue();
            psCountTotal += psCount[i];
            psTime[i] = Stats.getStat("PrimeSync.Time." + rc + ".Milliseconds").getLongValue();
            // Time is stored as whole days plus leftover milliseconds; for example, 2 days and
            // 5000 ms give 2*86400000 + 5000 = 172805000 ms.
            psTime[i] += 86400000L * Stats.getStat("PrimeSync.Time." + rc + ".Days").getLongValue();
            psTimeTotal += psTime[i];
        }
        
        String msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_010", psCountTotal);
        printMessage(msg);
        // The average is integer division of total milliseconds by total syncs, and "N/A" stands
        // in when there were no syncs, which avoids division by zero.
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_011", (psCountTotal == 0) ? "N/A" : (psTimeTotal / psCountTotal));
        printMessage("  "+msg);
        
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_012",percent(psCount[0], psCountTotal), psCount[0]);
        printMessage("  "+msg);
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_013", (psCount[0] == 0) ? "N/A" : (psTime[0] / psCount[0]));
        printMessage("    "+msg);

        // The remainder is total minus index 0, so it includes the 503 syncs; for example, a total
        // of 10 with 2 at 503 and 6 at index 0 gives a remainder of 4.
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_014",percent((psCountTotal-psCount[0]), psCountTotal), (psCountTotal-psCount[0]));
        printMessage("  "+msg);
        // The remainder average divides the time outside index 0 by the remainder count, which
        // includes 503 syncs that carry no time.
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_015", (psCountTotal==psCount[0]) ? "N/A"
            : ((psTimeTotal-psTime[0]) / (psCountTotal-psCount[0])));
        printMessage("    "+msg);

        // The 503 line uses the same breakdown message as the other statuses, with the literal
        // "503" as its status argument, but it has no average-time line.
        if (psCount503 > 0){
            //status breakdown
            msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_016", percent(psCount503,psCountTotal), psCount503, "503");
            printMessage("    "+msg);
        }
        // The loop starts at 1 because index 0 was already reported above; only statuses with a
        // positive count print a share line and an average line.
        for (int i=1; i<Stats.SYNC_STATUS_POSTFIXES.length; i++){
            if (psCount[i] > 0){
                //status breakdown
                msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_016", percent(psCount[i],psCountTotal), psCount[i], Stats.SYNC_STATUS_POSTFIXES[i]);
                printMessage("    "+msg);
                msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_017", Stats.SYNC_STATUS_POSTFIXES[i], (psCount[i] == 0) ? "N/A" : (psTime[i] / psCount[i]));
                printMessage("      "+msg);
            }
        }
        //Ratio of time spent in prime syncs to run time.
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_020", ((float)psTimeTotal/totalMs));
        printMessage(msg);
    }


    private void printDeviceSyncStats() {
    	// These arrays mirror the prime sync arrays, but the time per status is read only from its
    	// Milliseconds key, with no Days part.
    	long dsCount[] = new long[Stats.SYNC_STATUS_POSTFIXES.length];
    	long dsTime[] = new long[Stats.SYNC_STATUS_POSTFIXES.length];
        //503 stats are recorded separately.
        long dsCount503 = Stats.getStat("DeviceSync.Count.503").getLongValue()
                        + Stats.getStat("DeviceSync.Count.503.AllowFailover").getLongValue()
                        + Stats.getStat("DeviceSync.Count.503.IgnoreFailover").getLongValue();
        long dsCountTotal = dsCount503; //total count of syncs
        long dsTimeTotal = 0; //total time (in MS) syncing
        // Each direction is kept as a count of whole gigabytes plus leftover bytes; for example, 1
        // GB and 512 B give 1073741824 + 512 = 1073742336 bytes.
        long totalBytes = (Stats.getStat("DeviceSync.Bytes.In.GB").getLongValue() * 1024 * 1024 * 1024);
        totalBytes += Stats.getStat("DeviceSync.Bytes.In.B").getLongValue();
        totalBytes += (Stats.getStat("DeviceSync.Bytes.Out.GB").getLongValue() * 1024 * 1024 * 1024);
        totalBytes += Stats.getStat("DeviceSync.Bytes.Out.B").getLongValue();
        
        long totalMs = MainTaskUtil.getMillisRun();
        
        for (int i=0; i<Stats.SYNC_STATUS_POSTFIXES.length; i++){
            int rc = Stats.SYNC_STATUS_POSTFIXES[i]; //status postfix rc
            dsCount[i] = Stats.getStat("DeviceSync.Count." + rc).getLongValue();
            dsCountTotal += dsCount[i];
            dsTime[i] = Stats.getStat("DeviceSync.Time." + rc + ".Milliseconds").getLongValue();
            dsTimeTotal += dsTime[i];
        }
        
        String msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_021", dsCountTotal);
        printMessage(msg);
        // Both averages, milliseconds per sync and bytes per sync, use integer division and show
        // "N/A" when there were no syncs.
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_022", (dsCountTotal==0) ? "N/A" : (dsTimeTotal / dsCountTotal),
            (dsCountTotal==0) ? "N/A" :(totalBytes / dsCountTotal));
        printMessage("  "+msg);
        
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_023",percent(dsCount[0], dsCountTotal), dsCount[0]);
        printMessage("  "+msg);
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_024", (dsCount[0] == 0) ? "N/A" : (dsTime[0] / dsCount[0]));
        printMessage("    "+msg);

        // As with prime syncs, the remainder is total minus index 0, and it includes every 503
        // variant.
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_025",percent((dsCountTotal-dsCount[0]), dsCountTotal), (dsCountTotal-dsCount[0]));
        printMessage("  "+msg);
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_026", (dsCountTotal==dsCount[0]) ? "N/A"
            : ((dsTimeTotal-dsTime[0]) / (dsCountTotal-dsCount[0])));
        printMessage("    "+msg);

        // This single 503 line reports the sum of the three 503 counters.
        if (dsCount503 > 0){
            //status breakdown
            msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_027", percent(dsCount503,dsCountTotal), dsCount503, "503");
            printMessage("    "+msg);
        }
        // The breakdown skips index 0 and every status with a count of zero.
        for (int i=1; i<Stats.SYNC_STATUS_POSTFIXES.length; i++){
            if (dsCount[i] > 0){
                //status breakdown
                msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_027", percent(dsCount[i],dsCountTotal), dsCount[i], Stats.SYNC_STATUS_POSTFIXES[i]);
                printMessage("    "+msg);
                msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_028", Stats.SYNC_STATUS_POSTFIXES[i], (dsCount[i] == 0) ? "N/A" : (dsTime[i] / dsCount[i]));
                printMessage("      "+msg);
            }
        }
        //Ratio of time spent in device syncs to run time.
        msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_030", ((float)dsTimeTotal/totalMs));
        printMessage(msg);
    }

	/**
	 * Overrides the base class with Remoteability.Any for this command.
	 */
	protected Remoteability getRemoteability(){
		return Remoteability.Any;
	}
}
